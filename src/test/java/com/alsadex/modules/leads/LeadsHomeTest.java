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
import android.widget.ListView;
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
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.concurrent.Callable;

import static com.alsadex.modules.leads.LeadsTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-3: the leads entry from the home, the login and the leads home's tiles. */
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
        HomeButton button = Application.getInstance().getCurrentDaoSession().getHomeButtonDao().loadAll().get(0);
        ((HomeFragment) top(activity)).onHomeButtonClick(button);
        idle();
    }

    @Test
    public void homeButtonOpensLoginWithoutAccountAndLeadsHomeWithOne() throws Exception {
        loadModule(false, true, "");
        Application.getInstance().getCurrentDaoSession().getHomeButtonDao()
                .insert(new HomeButton(null, "leads", "m1", null, "Leads", null, 0));
        GEMainActivity activity = startMain();

        clickLeadsHomeButton(activity);
        assertTrue(top(activity) instanceof LeadsAskForLoginFragment);

        activity.onBackPressed();
        signIn();
        clickLeadsHomeButton(activity);
        assertTrue(top(activity) instanceof LeadsModuleFragment);
        assertEquals("Leads", activity.getTitle().toString());
    }

    @Test
    public void loginSignsInRunsTheSyncAndShowsTheLeadsHome() throws Exception {
        loadModule(false, true, "");
        mBackend.getLeads().getLeads(EVENT, "exhib").put("B7", lead("B7", "Ann", "Lee", "Acme", 1500000000));
        GEMainActivity activity = startMain();
        activity.addFragment(LeadsFragmentDispatcher.getFragment("m1"), "leads");
        Fragment login = top(activity);

        login.getView().findViewById(R.id.button_leads_login).performClick();
        idle();
        Intent loginIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GEAuthentActivity.class.getName(), loginIntent.getComponent().getClassName());

        final GEAuthentActivity auth = Robolectric.buildActivity(GEAuthentActivity.class, loginIntent).setup().get();
        ((EditText) auth.findViewById(R.id.edittext_auth_login)).setText("exhib");
        ((EditText) auth.findViewById(R.id.edittext_auth_password)).setText("wrong");
        auth.findViewById(R.id.button_auth_login).performClick();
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
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertNotNull(LeadsAuthHelper.getAuthTokenOrNull(activity, EVENT));

        shadowOf(activity).receiveResult(loginIntent, Activity.RESULT_OK, null);
        final GEMainActivity main = activity;
        assertTrue(top(activity) instanceof LeadsModuleFragment);
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(UploadTaskService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(UploadTaskService.class, service).create().startCommand(0, 1);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "1".equals(((TextView) main.findViewById(R.id.textview_leads_counter)).getText().toString());
            }
        });
        LeadsEncounter stored = Application.getInstance().getCurrentDaoSession().getLeadsEncounterDao().loadAll().get(0);
        assertEquals("Ann Lee", stored.getName());

        // With the account stored, the login button goes straight through.
        activity.addFragment(LeadsAskForLoginFragment.newInstance(), "leads");
        top(activity).getView().findViewById(R.id.button_leads_login).performClick();
        assertTrue(top(activity) instanceof LeadsModuleFragment);
    }
}
