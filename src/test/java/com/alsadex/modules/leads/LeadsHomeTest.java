package com.alsadex.modules.leads;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.alsadex.Application;
import com.alsadex.R;
import com.alsadex.auth.GEAuthentActivity;
import com.alsadex.auth.LeadsAuthHelper;
import com.alsadex.backend.BackendStandIn;
import com.alsadex.models.HomeButton;
import com.alsadex.models.LeadsEncounter;
import com.alsadex.modules.basic.GEMainActivity;
import com.alsadex.modules.home.HomeFragment;
import com.alsadex.modules.qrcode.QrCodeActivity;
import com.alsadex.services.UploadTaskService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.concurrent.Callable;

import static com.alsadex.modules.leads.LeadsTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The leads entry from the home, the login and the leads home's tiles. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LeadsTestHost.AuthenticatorShadow.class)
public class LeadsHomeTest {

    private BackendStandIn mBackend;

    @Before
    public void setUp() throws Exception {
        mBackend = startBackend();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    private void clickLeadsHomeButton(GEMainActivity activity) {
        // Takes the first stored home button as the leads entry to click.
        HomeButton button = Application.getInstance().getCurrentDaoSession().getHomeButtonDao().loadAll().get(0);
        ((HomeFragment) top(activity)).onHomeButtonClick(button);
        // Lets the fragment change run before top() is checked.
        idle();
    }

    @Test
    public void homeButtonOpensLoginWithoutAccountAndLeadsHomeWithOne() throws Exception {
        loadModule(false, true, "");
        // A leads home button for module m1, titled Leads.
        Application.getInstance().getCurrentDaoSession().getHomeButtonDao()
                .insert(new HomeButton(null, "leads", "m1", null, "Leads", null, 0));
        GEMainActivity activity = startMain();

        clickLeadsHomeButton(activity);
        // There is no leads account yet, so the button leads to the login prompt.
        assertTrue(top(activity) instanceof LeadsAskForLoginFragment);

        // Back removes the prompt before signing in, so the second click starts again from the
        // home.
        activity.onBackPressed();
        signIn();
        clickLeadsHomeButton(activity);
        assertTrue(top(activity) instanceof LeadsModuleFragment);
        assertEquals("Leads", activity.getTitle().toString());
    }

    @Test
    public void loginSignsInRunsTheSyncAndShowsTheLeadsHome() throws Exception {
        loadModule(false, true, "");
        // A backend lead for exhib that the first sync after login must bring down.
        mBackend.getLeads().getLeads(EVENT, "exhib").put("B7", lead("B7", "Ann", "Lee", "Acme", 1500000000));
        GEMainActivity activity = startMain();
        // With no account, adding the module's fragment shows the login prompt, which is kept as
        // login.
        activity.addFragment(LeadsFragmentDispatcher.getFragment("m1"), "leads");
        Fragment login = top(activity);

        login.getView().findViewById(R.id.button_leads_login).performClick();
        idle();
        // The prompt starts GEAuthentActivity for a result instead of signing in by itself.
        Intent loginIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GEAuthentActivity.class.getName(), loginIntent.getComponent().getClassName());

        final GEAuthentActivity auth = Robolectric.buildActivity(GEAuthentActivity.class, loginIntent).setup().get();
        ((EditText) auth.findViewById(R.id.edittext_auth_login)).setText("exhib");
        ((EditText) auth.findViewById(R.id.edittext_auth_password)).setText("wrong");
        auth.findViewById(R.id.button_auth_login).performClick();
        // The error text is not there right after the click, so the test polls for it with await.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) auth.findViewById(R.id.textview_auth_error)).getText().length() > 0;
            }
        });
        assertEquals("Wrong login or password", ((TextView) auth.findViewById(R.id.textview_auth_error)).getText().toString());

        ((EditText) auth.findViewById(R.id.edittext_auth_password)).setText("secret");
        auth.findViewById(R.id.button_auth_login).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return auth.isFinishing();
            }
        });
        // The right password finishes the activity with RESULT_OK and stores a leads token for the
        // event.
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertNotNull(LeadsAuthHelper.getAuthTokenOrNull(activity, EVENT));

        // Robolectric does not send results back on its own, so the result is given to the host
        // activity, which then shows the leads home and starts UploadTaskService.
        shadowOf(activity).receiveResult(loginIntent, Activity.RESULT_OK, null);
        assertTrue(top(activity) instanceof LeadsModuleFragment);
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(UploadTaskService.class.getName(), service.getComponent().getClassName());
        // The service does not run on its own, and starting its command runs the sync that fetches
        // B7, so the counter reaches 1.
        Robolectric.buildService(UploadTaskService.class, service).create().startCommand(0, 1);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "1".equals(((TextView) activity.findViewById(R.id.textview_leads_counter)).getText().toString());
            }
        });
        LeadsEncounter stored = Application.getInstance().getCurrentDaoSession().getLeadsEncounterDao().loadAll().get(0);
        // The stored name is the backend lead's first and last name joined by a space.
        assertEquals("Ann Lee", stored.getName());

        // With the account stored, the login button goes straight through.
        activity.addFragment(LeadsAskForLoginFragment.newInstance(), "leads");
        top(activity).getView().findViewById(R.id.button_leads_login).performClick();
        // With an account stored, the prompt replaces itself with the leads home without any
        // idling.
        assertTrue(top(activity) instanceof LeadsModuleFragment);
    }

    @Test
    public void leadsHomeShowsTheEnabledTilesTwoPerRowAndOpensTheirScreens() throws Exception {
        loadModule(false, false, "");
        signIn();
        // One stored lead, so the leads counter should read 1.
        LeadsEncounter lead = new LeadsEncounter();
        lead.setBadge("B1");
        lead.setDate(new Date());
        Application.getInstance().getCurrentDaoSession().getLeadsEncounterDao().insert(lead);
        GEMainActivity activity = startMain();
        activity.addFragment(LeadsFragmentDispatcher.getFragment("m1"), "leads");
        View home = top(activity).getView();

        LinearLayout rows = (LinearLayout) home.findViewById(R.id.linearLayoutVertical);
        // Three enabled tiles at two a row make two rows. A Space fills out the second row so each
        // row has two children.
        assertEquals(2, rows.getChildCount());
        LinearLayout first = (LinearLayout) rows.getChildAt(0);
        LinearLayout second = (LinearLayout) rows.getChildAt(1);
        assertEquals(2, first.getChildCount());
        assertEquals(2, second.getChildCount());
        assertTrue(second.getChildAt(1) instanceof Space);
        // Each tile is a FrameLayout whose first child is the TextView label.
        TextView scan = (TextView) ((FrameLayout) first.getChildAt(0)).getChildAt(0);
        TextView leads = (TextView) ((FrameLayout) first.getChildAt(1)).getChildAt(0);
        TextView qualifier = (TextView) ((FrameLayout) second.getChildAt(0)).getChildAt(0);
        assertEquals("Scan", scan.getText().toString());
        assertEquals("My leads", leads.getText().toString());
        assertEquals("Qualify", qualifier.getText().toString());
        // The text and background colors must match the leads section of the module that
        // loadModule stored.
        assertEquals(0xFFFFFF00, leads.getCurrentTextColor());
        assertEquals(0xFF445566, ((ColorDrawable) first.getChildAt(1).getBackground()).getColor());
        assertEquals("1", ((TextView) home.findViewById(R.id.textview_leads_counter)).getText().toString());

        // The leads tile opens the list of leads. After each back, the tiles are looked up again
        // from the current home view.
        leads.performClick();
        assertTrue(top(activity) instanceof LeadsLeadsFragment);
        activity.onBackPressed();
        qualifier = (TextView) ((FrameLayout) ((LinearLayout) ((LinearLayout) top(activity).getView()
                .findViewById(R.id.linearLayoutVertical)).getChildAt(1)).getChildAt(0)).getChildAt(0);
        qualifier.performClick();
        assertTrue(top(activity) instanceof LeadsQualifierFragment);
        activity.onBackPressed();

        // The camera permission is granted so the scan tile can start the scanner.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scan = (TextView) ((FrameLayout) ((LinearLayout) ((LinearLayout) top(activity).getView()
                .findViewById(R.id.linearLayoutVertical)).getChildAt(0)).getChildAt(0)).getChildAt(0);
        scan.performClick();
        // The scanner is started for a result, with the custom code type and the fromLeads flag
        // set.
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(QrCodeActivity.class.getName(), scanner.getComponent().getClassName());
        assertEquals("custom", scanner.getStringExtra("qrCodeType"));
        assertTrue(scanner.getBooleanExtra("fromLeads", false));
    }
}
