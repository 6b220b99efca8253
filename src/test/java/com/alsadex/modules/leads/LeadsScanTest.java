package com.alsadex.modules.leads;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.ContactsContract;
import android.graphics.Bitmap;
import android.util.Base64;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.backend.BackendStandIn;
import com.alsadex.models.LeadsEncounter;
import com.alsadex.modules.basic.GEMainActivity;
import com.alsadex.modules.qrcode.QrCodeActivity;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import zxing.library.ZXingFragment;

import static com.alsadex.modules.leads.LeadsTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A scanned badge becomes a lead, is sent to the backend and its details open. */
@RunWith(RobolectricTestRunner.class)
public class LeadsScanTest {

    private BackendStandIn mBackend;
    /**
     * Kept as a controller rather than an activity so scan can pause it while the scanner is in
     * front and resume it once the scanner finishes.
     */
    private ActivityController<GEMainActivity> mMain;

    @Before
    public void setUp() throws Exception {
        mBackend = startBackend();
        signIn();
        // Static state on the scanner class outlives a test in the same JVM, so it is reset before
        // each one.
        QrCodeActivity.setFromQRCodeActivity(false);
        LeadsLeadsFragment.mListView = null; // the list not yet shown, as in a fresh start
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    private void openLeadsHome() {
        // setup() runs create, start and resume, so the activity is live before the leads fragment
        // is added under "m1", the module id that loadModule stores.
        mMain = Robolectric.buildActivity(GEMainActivity.class).setup();
        mMain.get().addFragment(LeadsFragmentDispatcher.getFragment("m1"), "leads");
        // Runs the queued fragment transaction so the leads home is in the container before scan
        // looks it up.
        idle();
    }

    /**
     * Renders text as a 200 by 200 QR code bitmap, opaque black where the matrix bit is set and
     * opaque white elsewhere, ready to hand to the scanner fragment.
     */
    static Bitmap qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int i = 0; i < pixels.length; i++) {
            // Pixels are laid out row by row: index i is column i % 200 of row i / 200, so i = 201
            // is column 1 of row 1.
            pixels[i] = matrix.get(i % 200, i / 200) ? 0xFF000000 : 0xFFFFFFFF;
        }
        return Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888);
    }

    /** Opens the scanner from the leads home's scan tile and shows it the code. */
    private QrCodeActivity scan(String text) throws Exception {
        // Camera permission is granted first so the scan tile can go on to start the scanner.
        shadowOf(mMain.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The scan tile is the first view inside the first cell of the first row of the home's
        // vertical layout; clicking it must start the scanner for a result.
        LinearLayout rows = (LinearLayout) top(mMain.get()).getView().findViewById(R.id.linearLayoutVertical);
        ((android.view.ViewGroup) ((LinearLayout) rows.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
        // Takes the intent that the click recorded for startActivityForResult, so the scanner is
        // built with the same extras the home sent.
        Intent intent = shadowOf(mMain.get()).getNextStartedActivityForResult().intent;
        // Paused to match the main activity leaving the foreground while the scanner runs.
        mMain.pause();
        QrCodeActivity scanner = Robolectric.buildActivity(QrCodeActivity.class, intent).setup().get();
        // A true from onFrame means the frame was taken; the helper fails at once if the scanner
        // refuses the first frame.
        assertTrue(((ZXingFragment) scanner.getSupportFragmentManager().findFragmentById(R.id.qrcode_fragment)).onFrame(qr(text)));
        idle();
        // Only a finishing scanner hands control back, so only then is the main activity resumed
        // and its queued work run; a scanner that stays open is returned as it is so the caller
        // can feed it more frames.
        if (scanner.isFinishing()) {
            mMain.resume();
            idle();
        }
        return scanner;
    }

    /**
     * Each details row is a LinearLayout whose second child is the EditText; setting its text
     * stands in for typing, and detailsText reads the same child.
     */
    private void editDetails(int rowId, String text) {
        ((EditText) ((LinearLayout) top(mMain.get()).getView().findViewById(rowId)).getChildAt(1)).setText(text);
    }

    private String detailsText(int rowId) {
        return ((EditText) ((LinearLayout) top(mMain.get()).getView().findViewById(rowId)).getChildAt(1)).getText().toString();
    }

    @Test
    public void customCodesBecomeLeadsAndWrongOnesRestartTheScan() throws Exception {
        // Custom-code module with export on and no encoding: a code is the "GE" prefix followed by
        // fields split on ';' in the order badge, first name, last name, company.
        loadModule(false, true, "");
        openLeadsHome();

        assertTrue(scan("GEB42;Ann;Lee;Acme").isFinishing());
        ObjectNode sent = mBackend.getLeads().getLeads(EVENT, "exhib").get("B42");
        assertEquals("Ann", sent.path("content").path("firstname").asText());
        assertTrue(top(mMain.get()) instanceof LeadsLeadsDetailsFragment);
        assertEquals("Lee", detailsText(R.id.linear_layout_lastname));
        // The edit is saved and sent when back leaves the details screen, which the next assertion
        // checks at the backend.
        editDetails(R.id.linear_layout_lastname, "Leigh");
        mMain.get().onBackPressed();
        assertEquals("Leigh", mBackend.getLeads().getLeads(EVENT, "exhib").get("B42").path("content").path("lastname").asText());

        // Reloading with encode "base64" makes the module expect the whole code base64-encoded.
        loadModule(false, true, "base64");
        // The plain custom text is encoded without line breaks, and any '=' padding is written in
        // its percent-escaped form.
        String code = Base64.encodeToString("GEB43;Bob;Ray;Initech".getBytes("UTF-8"), Base64.NO_WRAP).replace("=", "%3D");
        assertTrue(scan(code).isFinishing());
        assertEquals("Ray", mBackend.getLeads().getLeads(EVENT, "exhib").get("B43").path("content").path("lastname").asText());
        assertEquals("Bob", detailsText(R.id.linear_layout_firstname));
        mMain.get().onBackPressed();

        // Back to the unencoded module; the next code carries only two of the four fields.
        loadModule(false, true, "");
        QrCodeActivity scanner = scan("GEB44;Eve");
        // The short code is refused: the scanner stays open and a toast shows the raw code.
        assertFalse(scanner.isFinishing());
        assertEquals("GEB44;Eve", ShadowToast.getTextOfLatestToast());
        ZXingFragment camera = (ZXingFragment) scanner.getSupportFragmentManager().findFragmentById(R.id.qrcode_fragment);
        // Straight after the refusal, even a valid frame is not taken; once the main looper's
        // clock has moved 500 ms, the same frame is accepted.
        assertFalse(camera.onFrame(qr("GEB44;Eve;Lee;Acme")));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(camera.onFrame(qr("GEB44;Eve;Lee;Acme")));
        idle();
        assertTrue(scanner.isFinishing());
        // scan wasn't used for this frame, so the main activity is resumed by hand after the
        // scanner finishes.
        mMain.resume();
        idle();
        mMain.get().onBackPressed();

        // A code with an empty badge field still closes the scanner but creates no lead: a toast
        // says so and the leads home stays on top.
        assertTrue(scan("GE;Nobody;Here;Acme").isFinishing());
        assertEquals("This badge has no id", ShadowToast.getTextOfLatestToast());
        assertTrue(top(mMain.get()) instanceof LeadsModuleFragment);
        // Three stored leads, B42, B43 and B44; the badgeless code added none.
        assertEquals(3, Application.getInstance().getCurrentDaoSession().getLeadsEncounterDao().count());
    }

    @Test
    public void vCardCodeBecomesALeadInVCardMode() throws Exception {
        // Same module with qrcode type "vcard", so the code is read as a vCard rather than split
        // on the separator.
        loadModule(true, true, "");
        openLeadsHome();

        assertTrue(scan("BEGIN:VCARD\nVERSION:3.0\nN:Lee;Ann\nFN:Ann Lee\nORG:Acme\nTITLE:CEO\n"
                + "TEL;TYPE=WORK:+331234\nEMAIL;TYPE=WORK:ann@acme.test\nEND:VCARD").isFinishing());
        // In vCard mode the backend keys the lead by its local database id, not by a badge.
        LeadsEncounter stored = Application.getInstance().getCurrentDaoSession().getLeadsEncounterDao().loadAll().get(0);
        ObjectNode sent = mBackend.getLeads().getLeads(EVENT, "exhib").get(String.valueOf(stored.getId()));
        assertEquals("Acme", sent.path("content").path("company").asText());
        // Phones are sent as an array of objects whose "data" field holds the number.
        assertEquals("+331234", sent.path("content").path("tel").get(0).path("data").asText());
        assertTrue(top(mMain.get()) instanceof LeadsLeadsDetailsFragment);
        // The first-name row shows the card's FN line, the full name.
        assertEquals("Ann Lee", detailsText(R.id.linear_layout_firstname));
        assertEquals("ann@acme.test", detailsText(R.id.linear_layout_email));
        mMain.get().onBackPressed();

        // A card with four TEL lines puts the third number in the second extra phone row.
        assertTrue(scan("BEGIN:VCARD\nN:Kay;Bob\nTEL:+3301\nTEL:+3302\nTEL:+3303\nTEL:+3304\nEND:VCARD").isFinishing());
        assertEquals("+3303", detailsText(R.id.linear_layout_phone_extra2));
        // The normal phone row is edited; once back saves the lead, the stored phone string still
        // holds both the edited number and the fourth number.
        editDetails(R.id.linear_layout_phone_normal, "+3300");
        mMain.get().onBackPressed();
        String phones = Application.getInstance().getCurrentDaoSession().getLeadsEncounterDao().loadAll().get(1).getPhone();
        assertTrue(phones, phones.contains("+3300") && phones.contains("+3304"));
    }

    @Test
    public void vCardLeadScannedOfflineWithoutAddressGoesToTheContacts() throws Exception {
        loadModule(true, true, "");
        openLeadsHome();
        ConnectivityManager cm = (ConnectivityManager) mMain.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // Clearing the active network makes the app see itself offline; the original info is kept
        // so it can be restored before the delete.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline, the scanner stays open after reading the card, so scan did not resume the main
        // activity.
        assertFalse(scan("BEGIN:VCARD\nN:Lee;Ann\nTEL:+331234\nEND:VCARD").isFinishing());
        // Resumed by hand before the list is added and its first row opened.
        mMain.resume();
        mMain.get().addFragment(LeadsLeadsFragment.newInstance("m1"), "fragment_lead_list");
        ((ListView) top(mMain.get()).getView().findViewById(R.id.listview)).performItemClick(null, 0, 0);
        ((LeadsLeadsDetailsFragment) top(mMain.get())).onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_contacts));
        // The contacts insert intent carries the card's number, so the lead scanned offline was
        // stored locally.
        assertEquals("+331234", shadowOf(mMain.get()).getNextStartedActivity().getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // Back online, the delete sends the queue, so no queued lead is left for another test.
        shadowOf(cm).setActiveNetworkInfo(network);
        ((LeadsLeadsDetailsFragment) top(mMain.get())).onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
        // The delete left no lead in the local table.
        assertEquals(0, Application.getInstance().getCurrentDaoSession().getLeadsEncounterDao().count());
    }

    @Test
    public void boothCodeFromTheMapAnswersItsGeoId() throws Exception {
        // No leads home here: the scanner is built directly with the "fromMapHD" extra, as the map
        // opens it.
        loadModule(false, true, "");
        QrCodeActivity scanner = Robolectric.buildActivity(QrCodeActivity.class, new Intent().putExtra("fromMapHD", true)).setup().get();
        ((ZXingFragment) scanner.getSupportFragmentManager().findFragmentById(R.id.qrcode_fragment)).onFrame(qr("4711"));
        // Runs the queued work so the scanner can set its result and finish.
        idle();
        assertTrue(scanner.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The code text "4711" comes back as a long under "key_geo_id" with RESULT_OK.
        assertEquals(4711L, shadowOf(scanner).getResultIntent().getLongExtra("key_geo_id", 0));
    }
}
