package com.alsadex.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.alsadex.Application;
import com.alsadex.backend.BackendStandIn;
import com.alsadex.modules.basic.GEMainActivity;
import com.alsadex.providers.moduleproviders.ModuleProvider;
import com.alsadex.providers.moduleproviders.ProfileModuleProvider;
import com.alsadex.requesters.v4.V4ServiceWrapper;
import com.alsadex.services.SignInUpService;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileAuthHelperTest implements ProfileAuthHelper.Callbacks {

    /**
     * Profile JSON is written with single quotes so it can sit inline, and setUp swaps them for
     * double quotes before parsing, so the text must hold no other apostrophe. The title and the
     * structure id s1 are the values read back later from the provider and the database.
     */
    static final String PROFILE = "{'id':'p1','title':'Jane Doe','badge':'B-42','availability':'available','status':'public',"
            + "'structure':{'id':'s1','profilEditable':true,'photoEditable':false,"
            + "'badgeStructure':{'type':'QR','displayCode':'B-42'}}}";

    /**
     * Holds an Account on success, or the strings cancelled or error, in arrival order. One list
     * equality check then covers both which outcome fired and how often.
     */
    private final List<Object> mCallbacks = new ArrayList<>();
    private Application mApp;
    private long mEventId;
    private BackendStandIn mBackend;
    private GEMainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mApp = Application.getInstance();
        // The backend account, the auth options, the account lookups and the preference keys all
        // use this one event id.
        mEventId = mApp.getEventId();
        mBackend = new BackendStandIn();
        // The same quote swap as for any inline JSON here turns the profile into valid JSON before
        // Jackson reads it.
        mBackend.addAccount(mEventId, "jane", "secret", new ObjectMapper().readTree(PROFILE.replace('\'', '"')));
        mApp.getPreferences().edit().putString(V4ServiceWrapper.PREF_API_URL, mBackend.getUrl()).commit();
        // The app's authenticator (manifest) answers addAccount with its login intent; Robolectric's does too.
        shadowOf(AccountManager.get(mApp)).addAuthenticator(AccountAuthenticator.ACCOUNT_TYPE);
        // setup() takes the activity through create, start and resume, so it can serve as the host
        // passed to getOrCreateAccount.
        mActivity = Robolectric.buildActivity(GEMainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    /** Asks for the account as a screen does; the system then runs the started sign-in service. */
    private boolean signIn(String password) {
        // Asks for jane's account with the given password, using the auth options that
        // ModuleProvider gives for this event, and this test as the receiver of the callbacks.
        ProfileAuthHelper.getOrCreateAccount(mActivity, ModuleProvider.getAuthOptions(mEventId, mEventId), this,
                "jane", password, null, null);
        // getNextStartedService consumes the recorded intent. A null means the call started no
        // sign-in, as happens below once the account already exists.
        Intent service = shadowOf(mApp).getNextStartedService();
        if (service != null) {
            // Robolectric does not run started services on its own, so the IntentService is built
            // here and its handler runs on the test thread.
            Robolectric.buildIntentService(SignInUpService.class, service).create().handleIntent();
        }
        // Runs the work posted to the main thread, such as callback delivery, before the test
        // looks at the results.
        ShadowLooper.idleMainLooper();
        // Tells whether a sign-in was attempted, not whether it succeeded: the wrong-password call
        // below also returns true.
        return service != null;
    }

    private String pref(String key) {
        // Each key is a pattern with one %d for the event id. For example, access_token_%d with
        // event 5 reads access_token_5.
        return mApp.getPreferences().getString(String.format(key, mEventId), null);
    }

    @Test
    public void signInMakesTheAccountTokensAndProfileCurrent() {
        // A wrong password still starts the service, but it must leave no account, no stored
        // access token and a disconnected profile.
        assertTrue(signIn("wrong"));
        assertNull(ProfileAuthHelper.getCurrentAccountOrNull(mApp, mEventId));
        assertNull(pref("access_token_%d"));
        assertFalse(ProfileModuleProvider.getInstance(mEventId).isConnected());

        assertTrue(signIn("secret"));
        Account account = ProfileAuthHelper.getCurrentAccountOrNull(mApp, mEventId);
        assertEquals("jane", account.name);
        String token = ProfileAuthHelper.getAuthTokenOrNull(mApp, mEventId);
        assertEquals("jane", mBackend.getLogin(mEventId, token));
        assertEquals(token, pref("access_token_%d"));
        // The refresh token is kept in preferences and as account user data, and the two copies
        // must match. The next line rules out both being null.
        assertEquals(pref("refresh_token_%d"), AccountManager.get(mApp).getUserData(account, ProfileAuthHelper.KEY_REFRESH_TOKEN));
        assertNotNull(pref("refresh_token_%d"));
        ProfileModuleProvider provider = ProfileModuleProvider.getInstance(mEventId);
        assertTrue(provider.isConnected());
        assertEquals("Jane Doe", provider.getProfile().getTitle());
        assertEquals("s1", provider.getProfileStructure().getId());
        assertTrue(mCallbacks.isEmpty()); // the authenticator's login intent is not launched

        // Once the account exists, the call starts no service and reports that account through
        // onGetOrCreateAccountSuccess exactly once.
        assertFalse(signIn("secret"));
        assertEquals(Collections.<Object>singletonList(account), mCallbacks);
    }

    @Test
    public void invalidatingTheTokenSignsTheProfileOut() {
        signIn("secret");
        String token = ProfileAuthHelper.getAuthTokenOrNull(mApp, mEventId);
        assertNotNull(token);

        // Invalidating the token must also clear the signed-in state: the profile, the stored
        // structure row s1 and both token preferences.
        ProfileAuthHelper.invalidateToken(mApp, token);
        assertNull(ProfileModuleProvider.getInstance(mEventId).getProfile());
        assertNull(mApp.getDaoSession(mEventId).getLnsStructureDao().load("s1"));
        assertNull(pref("access_token_%d"));
        assertNull(pref("refresh_token_%d"));

        // The account is removed by this separate call, not by token invalidation.
        ProfileAuthHelper.deleteAccount(mEventId);
        assertNull(ProfileAuthHelper.getCurrentAccountOrNull(mApp, mEventId));
    }

    @Override
    public void onGetOrCreateAccountSuccess(Account account) {
        mCallbacks.add(account);
    }

    @Override
    public void onGetOrCreateAccountCancelled() {
        mCallbacks.add("cancelled");
    }

    @Override
    public void onGetOrCreateAccountError() {
        mCallbacks.add("error");
    }
}
