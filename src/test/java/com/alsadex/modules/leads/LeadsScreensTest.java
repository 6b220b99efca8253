package com.alsadex.modules.leads;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.backend.BackendStandIn;
import com.alsadex.dao.LeadsEncounterDao;
import com.alsadex.models.LeadsEncounter;
import com.alsadex.modules.basic.GEMainActivity;
import com.alsadex.modules.qrcode.QrCodeActivity;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import static com.alsadex.modules.leads.LeadsTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The leads list, a lead's details, the qualifiers and the export. */
@RunWith(RobolectricTestRunner.class)
public class LeadsScreensTest {

    private BackendStandIn mBackend;
    /**
     * Main activity holding the leads home; later screens are pushed onto its fragment container.
     */
    private GEMainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Started before signIn and loadModule, which need its URL and its account.
        mBackend = startBackend();
        signIn();
        loadModule(false, true, "");
        ObjectNode hot = com.alsadex.utils.JacksonUtils.buildObjectMapper().createObjectNode();
        // The backend qualifier is keyed by its unik "u1" and carries the same id and value as the
        // module's default qualifier q1.
        mBackend.getLeads().getQualifiers(EVENT, "exhib").put("u1", hot);
        hot.put("id", "q1").put("unik", "u1").put("value", "Hot").put("isCustom", false).put("lastUpdate", 10);
        // Static scanner state outlives a test in the same JVM, so it is reset here.
        QrCodeActivity.setFromQRCodeActivity(false);
        // Inserted out of date order (2000, 1000 and 3000 seconds) so the list's date sort shows;
        // B3 has no company and no mail.
        addLead("B2", "Zed", "Ray", "Initech", 2000, "z@i.test");
        addLead("B1", "Ann", "Lee", "Acme", 1000, "a@acme.test");
        addLead("B3", "Bob", "Kay", null, 3000, null);
        // Started only after the leads are in the table, so the home and any list opened later
        // read them.
        mActivity = startMain();
        mActivity.addFragment(LeadsFragmentDispatcher.getFragment("m1"), "leads");
        idle();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    /**
     * Inserts a lead straight through the DAO, skipping scan and backend. The date is given in
     * seconds and stored in milliseconds, so 1000 becomes 1,000,000 ms, and every lead gets
     * comment 1 "call back".
     */
    private static void addLead(String badge, String first, String last, String company, long date, String mail) {
        LeadsEncounter lead = new LeadsEncounter();
        lead.setBadge(badge);
        lead.setFirstname(first);
        lead.setLastname(last);
        lead.setCompany(company);
        lead.setMail(mail);
        lead.setDate(new Date(date * 1000));
        lead.setComment1("call back");
        Application.getInstance().getCurrentDaoSession().getLeadsEncounterDao().insert(lead);
    }

    /**
     * Builds each row view from the adapter and reads its text1, giving the titles in adapter
     * order.
     */
    private String[] titles(ListView list) {
        String[] titles = new String[list.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText().toString();
        }
        return titles;
    }

    /**
     * Pushes a fresh list fragment for module "m1"; top idles first, so the returned fragment is
     * already in the container.
     */
    private LeadsLeadsFragment openList() {
        mActivity.addFragment(LeadsLeadsFragment.newInstance("m1"), "fragment_lead_list");
        return (LeadsLeadsFragment) top(mActivity);
    }

    @Test
    public void listShowsLeadsOldestFirstSortsAndOpensThem() throws Exception {
        // A fourth lead with a company but no name, to show how such a title reads.
        addLead("B4", null, null, "Solo Corp", 4000, null);
        LeadsLeadsFragment fragment = openList();
        ListView list = (ListView) fragment.getView().findViewById(R.id.listview);
        // A title is first and last name with the company in parentheses, only the name when there
        // is no company, or only the company when there is no name; by default the oldest date
        // comes first.
        assertEquals(Arrays.asList("Ann Lee (Acme)", "Zed Ray (Initech)", "Bob Kay", "Solo Corp"), Arrays.asList(titles(list)));

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.sort_by_name));
        // Sorting by name puts the nameless lead first and orders the rest by first name; last
        // names would give a different order.
        assertEquals(Arrays.asList("Solo Corp", "Ann Lee (Acme)", "Bob Kay", "Zed Ray (Initech)"), Arrays.asList(titles(list)));
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.sort_by_date));
        // Date sort brings back oldest first, so B3 at 3000 s is third again.
        assertEquals("Bob Kay", titles(list)[2]);

        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With camera permission granted, "new" starts the scanner for a result.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new));
        assertEquals(QrCodeActivity.class.getName(), shadowOf(mActivity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Row 1 in date order is B2, and its badge shows on the details screen.
        list.performItemClick(null, 1, 1);
        LeadsLeadsDetailsFragment details = (LeadsLeadsDetailsFragment) top(mActivity);
        assertEquals("B2", ((TextView) ((LinearLayout) details.getView().findViewById(R.id.linear_layout_badge_name)).getChildAt(1)).getText().toString());

        // A lead without a date (as the backend may send one) sorts first when the list loads again.
        LeadsEncounter undated = new LeadsEncounter();
        undated.setBadge("B5");
        undated.setFirstname("Cy");
        // Inserted after the list was built, so only a reload can show it.
        Application.getInstance().getCurrentDaoSession().getLeadsEncounterDao().insert(undated);
        // Back leaves the details and loads the list again, now with the undated lead.
        mActivity.onBackPressed();
        ListView reloaded = (ListView) top(mActivity).getView().findViewById(R.id.listview);
        assertEquals("Cy", titles(reloaded)[0]);
        // openAgain waits out the list's double-tap guard before the second click.
        openAgain(reloaded, 0);
        ((EditText) row(top(mActivity).getView(), R.id.linear_layout_lastname).getChildAt(1)).setText("Dee");
        mActivity.onBackPressed();
        // The undated lead's edit reaches the backend under its badge "B5".
        assertEquals("Dee", mBackend.getLeads().getLeads(EVENT, "exhib").get("B5").path("content").path("lastname").asText());
    }

    /**
     * Finds a details row by id; the row's value view is its child 1.
     */
    private static LinearLayout row(View details, int id) {
        return (LinearLayout) details.findViewById(id);
    }

    @Test
    public void detailsFollowTheSettingsAndSaveEditsQualifiersAndDeletes() throws Exception {
        // The country is set straight in the table; the details screen hides its row, yet the save
        // below must keep the value.
        LeadsEncounterDao dao = Application.getInstance().getCurrentDaoSession().getLeadsEncounterDao();
        LeadsEncounter ann = dao.queryBuilder().where(LeadsEncounterDao.Properties.Badge.eq("B1")).unique();
        ann.setCountry("FR");
        dao.update(ann);
        LeadsLeadsFragment list = openList();
        ((ListView) list.getView().findViewById(R.id.listview)).performItemClick(null, 0, 0);
        LeadsLeadsDetailsFragment fragment = (LeadsLeadsDetailsFragment) top(mActivity);
        View details = fragment.getView();

        // Field settings drive the screen: the first name is editable, while the company is shown
        // but not focusable because isEditable is false.
        assertEquals(View.VISIBLE, row(details, R.id.linear_layout_firstname).getVisibility());
        assertTrue(row(details, R.id.linear_layout_firstname).getChildAt(1).isFocusable());
        assertFalse(row(details, R.id.linear_layout_company).getChildAt(1).isFocusable());
        assertEquals("a@acme.test", ((EditText) row(details, R.id.linear_layout_email).getChildAt(1)).getText().toString());
        // The module lists no country field, and the row is gone.
        assertEquals(View.GONE, row(details, R.id.linear_layout_country).getVisibility());
        // Settings give "comments" 2: the second comment row shows and the third doesn't.
        assertEquals(View.VISIBLE, row(details, R.id.linear_layout_comment_2).getVisibility());
        assertEquals(View.GONE, row(details, R.id.linear_layout_comment_3).getVisibility());
        assertEquals("call back", ((EditText) row(details, R.id.linear_layout_comment_1).getChildAt(1)).getText().toString());

        // With hasShareContact on, the contacts insert carries first and last name joined by a
        // space, and the mail.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_contacts));
        Intent contact = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
        assertEquals("Ann Lee", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("a@acme.test", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));

        ((EditText) row(details, R.id.linear_layout_firstname).getChildAt(1)).setText("Anna");
        // The module's one qualifier, q1, shows as "Hot"; clicking its row selects it for this
        // lead.
        LinearLayout qualifiers = (LinearLayout) details.findViewById(R.id.container_qualifiers);
        assertEquals("Hot", ((TextView) qualifiers.getChildAt(0).findViewById(R.id.checkable_linearlayout_text)).getText().toString());
        qualifiers.getChildAt(0).performClick();
        // Back saves the name edit and the qualifier, sends the lead and returns to the list.
        mActivity.onBackPressed();
        idle();

        LeadsEncounter saved = dao.queryBuilder().where(LeadsEncounterDao.Properties.Badge.eq("B1")).unique();
        assertEquals("Anna", saved.getFirstname());
        assertEquals("FR", saved.getCountry());
        // The chosen qualifier is stored by its id, q1.
        assertEquals(Arrays.asList("q1"), saved.getQualifiersIdArray());
        assertEquals("Anna", mBackend.getLeads().getLeads(EVENT, "exhib").get("B1").path("content").path("firstname").asText());
        // The list title reflects the new first name.
        assertEquals("Anna Lee (Acme)", titles((ListView) top(mActivity).getView().findViewById(R.id.listview))[0]);

        // Typing into an empty field is an edit too.
        openAgain((ListView) top(mActivity).getView().findViewById(R.id.listview), 0);
        ((EditText) row(top(mActivity).getView(), R.id.linear_layout_comment_2).getChildAt(1)).setText("x");
        mActivity.onBackPressed();
        idle();
        // The comment typed into the empty second-comment row was saved.
        assertEquals("x", dao.queryBuilder().where(LeadsEncounterDao.Properties.Badge.eq("B1")).unique().getComment2());

        // Delete from the details returns to the list and removes the lead both locally and at the
        // backend.
        openAgain((ListView) top(mActivity).getView().findViewById(R.id.listview), 0);
        ((LeadsLeadsDetailsFragment) top(mActivity)).onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
        assertTrue(top(mActivity) instanceof LeadsLeadsFragment);
        assertNull(dao.queryBuilder().where(LeadsEncounterDao.Properties.Badge.eq("B1")).unique());
        assertFalse(mBackend.getLeads().getLeads(EVENT, "exhib").containsKey("B1"));
    }

    /**
     * Builds each adapter row and returns the first whose value text matches, or null when none
     * does, so rows are found by text, not by position.
     */
    private static View qualifierRow(ListView list, String value) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (value.equals(((TextView) row.findViewById(R.id.qualifier_value)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /**
     * Types the value into the new-qualifier field and clicks add, as a user would.
     */
    private void addQualifier(View screen, String value) {
        ((EditText) screen.findViewById(R.id.qualifier_new)).setText(value);
        screen.findViewById(R.id.qualifier_add).performClick();
    }

    @Test
    public void qualifiersAreAddedAndDeletedHereAndAtTheBackend() {
        // The qualifier editor is pushed straight onto the container.
        mActivity.addFragment(LeadsQualifierFragment.newInstance("m1"), "fragment_qualifiers_list");
        View screen = top(mActivity).getView();
        ListView list = (ListView) screen.findViewById(R.id.qualifier_list);
        // The module's default qualifier "Hot" has its delete button hidden.
        assertEquals(View.GONE, qualifierRow(list, "Hot").findViewById(R.id.qualifier_delete).getVisibility());

        addQualifier(screen, "Warm");
        // A qualifier created here can be deleted, and it reached the backend, which now holds
        // two.
        assertEquals(View.VISIBLE, qualifierRow(list, "Warm").findViewById(R.id.qualifier_delete).getVisibility());
        assertEquals(2, mBackend.getLeads().getQualifiers(EVENT, "exhib").size());

        // Deleting it removes it from the list and from the backend.
        qualifierRow(list, "Warm").findViewById(R.id.qualifier_delete).performClick();
        assertNull(qualifierRow(list, "Warm"));
        assertEquals(1, mBackend.getLeads().getQualifiers(EVENT, "exhib").size());

        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // Offline, a new qualifier shows in the list at once, but the backend count stays at one.
        shadowOf(cm).setActiveNetworkInfo(null);
        addQualifier(screen, "Cold");
        assertTrue(qualifierRow(list, "Cold") != null);
        assertEquals(1, mBackend.getLeads().getQualifiers(EVENT, "exhib").size());

        shadowOf(cm).setActiveNetworkInfo(network);
        // Back online, adding one more brings the backend to three, so the qualifier added offline
        // was sent as well; both stay listed.
        addQualifier(screen, "Mild");
        assertEquals(3, mBackend.getLeads().getQualifiers(EVENT, "exhib").size());
        assertTrue(qualifierRow(list, "Cold") != null && qualifierRow(list, "Mild") != null);
    }

    @Test
    public void exportWritesTheLeadsInTheChosenFormatAndOffersTheFile() throws Exception {
        // The third stored lead, B3, gets a second comment with the '|' separator and quotes in
        // it, to test escaping.
        LeadsEncounter bob = Application.getInstance().getCurrentDaoSession().getLeadsEncounterDao().loadAll().get(2);
        bob.setComment2("in | out \"soon\"");
        Application.getInstance().getCurrentDaoSession().getLeadsEncounterDao().update(bob);
        // Storage permissions are granted so the export can write its file.
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The export tile is the first view inside the second cell of the second row of the home's
        // vertical layout.
        LinearLayout rows = (LinearLayout) top(mActivity).getView().findViewById(R.id.linearLayoutVertical);
        ((android.view.ViewGroup) ((LinearLayout) rows.getChildAt(1)).getChildAt(1)).getChildAt(0).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();

        // The file is offered through a chooser that wraps an ACTION_SEND intent whose stream ends
        // in leads.txt.
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith("leads.txt"));
        File file = new File(mActivity.getExternalFilesDir(null), "leads.txt");
        // The same pattern and default time zone the rows are expected in; 2000 s is formatted
        // from 2,000,000 ms.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Columns follow orderExport (Badge, Last, First), then the date and the two comments,
        // since exportDates and exportComments are on and comments is 2; company and mail aren't
        // exported. Rows keep stored order. A value holding the separator or a quote is quoted
        // with its inner quotes doubled, so in | out "soon" becomes "in | out ""soon""".
        assertEquals(Arrays.asList("Badge|Last|First|date|Comment 1|Comment 2",
                "B2|Ray|Zed|" + format.format(new Date(2000000)) + "|call back|",
                "B1|Lee|Ann|" + format.format(new Date(1000000)) + "|call back|",
                "B3|Kay|Bob|" + format.format(new Date(3000000)) + "|call back|\"in | out \"\"soon\"\"\""),
                Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
    }
}
