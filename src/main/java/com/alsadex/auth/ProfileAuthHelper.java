/*
 * Tracks a per-event profile account in AccountManager, using token type "full" and a refresh
 * token kept both in the account's user data and on Application. When no current account matches,
 * getOrCreateAccount starts SignInUpService with the given credentials and, in the same call, asks
 * AccountManager to add an account; only the no-intent result of that request reaches Callbacks.
 * setCurrentAccount stores the account, its token and the preference naming it. invalidateToken
 * also wipes the stored profile and the Application's tokens for the app's current event.
 */
package com.alsadex.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.alsadex.Application;
import com.alsadex.providers.moduleproviders.ProfileModuleProvider;
import com.alsadex.services.SignInUpService;
import com.alsadex.utils.CollectionsUtils;
import com.alsadex.utils.Preconditions;

import hugo.weaving.DebugLog;

import java.io.IOException;

import timber.log.Timber;

public class ProfileAuthHelper {

    /**
     * Event 7 gives "preferences_profile_account_name_7". This differs from the leads key, so the
     * two features track separate current accounts even though both use the same account type.
     */
    public static final String  PREFERENCE_ACCOUNT_NAME = "preferences_profile_account_name_%d";
    /**
     * User-data key under which setCurrentAccount stores the refresh token on the account.
     */
    public static final String  KEY_REFRESH_TOKEN = "key_profile_refresh_token";
    public static final int     REQUEST_CODE_CREATE_ACCOUNT = 100;


    /**
     * Returns null when no name is stored, no account of the type exists, or nothing matches; the
     * preference is cleared only when the account list is empty.
     */
    public static Account getCurrentAccountOrNull(Context context, long eventId) {
        String currentAccountName = Application.getInstance().getPreferences().getString(String.format(PREFERENCE_ACCOUNT_NAME, eventId), null);
        if(TextUtils.isEmpty(currentAccountName)){
            return null;
        }
        AccountManager am = AccountManager.get(context);

        Account[] accounts = am.getAccountsByType("com.alsadex.eusemcongress.auth");

        if (CollectionsUtils.isEmpty(accounts)){
            // if we have preferences but not account
            Application.getInstance().getPreferences().edit().putString(String.format(PREFERENCE_ACCOUNT_NAME, eventId), null).apply();
            return null;
        } else {
            for (Account a : accounts){
                if (currentAccountName.equals(a.name)) {
                    return a;
                }
            }
        }
        return null;
    }

    public interface Callbacks {
        void onGetOrCreateAccountSuccess(Account account);
        void onGetOrCreateAccountCancelled();
        void onGetOrCreateAccountError();
    }

    public static void getOrCreateAccount(Activity context, AuthOptions options, Callbacks callbacks, String login, String password,
                                          String connector, String jsonParams) {
        getOrCreateAccount(context, context, options, callbacks, login , password , connector, jsonParams);
    }

    /**
     * callbacks must be non-null; the launcher type is only checked in createAccount, after the
     * service has already been started.
     */
    public static void getOrCreateAccount(Object activityLauncher, Context context, AuthOptions options, Callbacks callbacks, String login, String password,
                                          String connector, String jsonParams) {
        Preconditions.checkNotNull(callbacks);
        // Records a match because the loop keeps going after calling onGetOrCreateAccountSuccess
        // instead of returning.
        boolean accountFound = false;
        String currentAccountName = Application.getInstance().getPreferences().getString(String.format(PREFERENCE_ACCOUNT_NAME, options.getEventId()), null);
        AccountManager am = AccountManager.get(context);

        Account[] accounts = am.getAccountsByType("com.alsadex.eusemcongress.auth");

        if(!TextUtils.isEmpty(currentAccountName) && ! CollectionsUtils.isEmpty(accounts)){
            for (Account a : accounts){
                if(currentAccountName.equals(a.name)){
                    callbacks.onGetOrCreateAccountSuccess(a);
                    accountFound = true;
                }
            }
        }

        if(!accountFound){

            // Takes the event id from Application, not from options.getEventId(), while the
            // preference lookup above uses the options' id.
            SignInUpService.startSignInProfileService(Application.getInstance().getApplicationContext(),
                    Application.getInstance().getEventId(),
                    login,
                    password,
                    connector,
                    jsonParams);

            // Runs right after the service is started, without waiting for it to finish.
            createAccount(activityLauncher, context, options, callbacks);
        }
    }

    @DebugLog
    public static String getAuthTokenOrNull(Context context, long eventId) {
        Account account = getCurrentAccountOrNull(context, eventId);

        if(account != null) {
            try {
                return AccountManager.get(context).blockingGetAuthToken(account, "full", true);
            } catch (OperationCanceledException e) {
                Timber.w(e, "lel");
            } catch (IOException e) {
                Timber.w(e, "lel");
            } catch (AuthenticatorException e) {
                // An authenticator failure forgets the current account and removes it, so later
                // lookups return null until setCurrentAccount runs again.
                ProfileAuthHelper.deleteAccount(eventId);
                AccountManager.get(context).removeAccount(account, null, null);
                Timber.w(e, "lel");
            }
        }
        return null;
    }

    /**
     * After uncaching the token, deletes the stored profile and clears both tokens for
     * Application's current event id, whichever event the token came from.
     */
    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken("com.alsadex.eusemcongress.auth", token);

        ProfileModuleProvider.getInstance(Application.getInstance().getEventId()).deleteProfileInformationInDatabase();
        Application.getInstance().setAccessToken(Application.getInstance().getEventId(), null);
        Application.getInstance().setRefreshToken(Application.getInstance().getEventId(), null);

    }

    private static void createAccount(final Object activityLauncher, final Context context, final AuthOptions authOptions, final Callbacks callbacks) {
        // Only a support Fragment or an Activity is accepted as launcher; anything else fails
        // here.
        Preconditions.checkArgument(activityLauncher instanceof Fragment || activityLauncher instanceof Activity);

        Bundle loginOptions = new Bundle();
        loginOptions.putLong("key_event_id", authOptions.getEventId());
        loginOptions.putString("extra_auth_hintlogin", authOptions.getHintLogin());
        loginOptions.putString("extra_auth_hintpassword", authOptions.getHintPassword());

        AccountManager am = AccountManager.get(context);

        assert am != null;
        am.addAccount(
                "com.alsadex.eusemcongress.auth",
                "full",
                null, // required features
                loginOptions,  /* options: Specifies any additional values
                                that can be sent to the authenticator.
                                The specific values accepted depend on the specific AccountAuthenticator */
                null, // no activity: the login intent is returned in the result bundle
                new AccountManagerCallback<Bundle>() {          /* AccountManagerCallback(AccountManagerFuture future): a Callback to be invoked when this AccountManagerFuture is done. */
                    @Override  public void run(AccountManagerFuture<Bundle> future) {
                        if (future.isCancelled()) {
                            callbacks.onGetOrCreateAccountCancelled();
                            return;
                        }

                        try {
                            Bundle result = future.getResult();
                            Intent launchAuthLogin = result.getParcelable(AccountManager.KEY_INTENT);
                            // a returned login intent is not launched here
                            if (launchAuthLogin == null) {
                                String accountName = result.getString(AccountManager.KEY_ACCOUNT_NAME);
                                String accountType = result.getString(AccountManager.KEY_ACCOUNT_TYPE);

                                // With no intent, the authenticator created the account directly,
                                // so its name and type come from the result bundle.
                                callbacks.onGetOrCreateAccountSuccess(new Account(accountName, accountType));
                            }
                        } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                            // Failures of getResult, including cancellation thrown as
                            // OperationCanceledException, reach the error callback.
                            callbacks.onGetOrCreateAccountError();
                        }
                    }},
                        null);        // if Null is passed the callback will be invoked on the main thread
    }

    /**
     * Stores the refresh token in user data, the access token as "full", and the name as current
     * for eventId. It also mirrors both tokens onto Application for that event.
     */
    public static void setCurrentAccount(Context context, String accountName, String password,
                                         String accessToken, String refreshToken, long eventId) {

        Bundle userData = new Bundle();
        userData.putString(KEY_REFRESH_TOKEN, refreshToken);

        Account account = new Account(accountName, "com.alsadex.eusemcongress.auth");
        // Returns false when the account already exists; this is ignored, so the token, preference
        // and Application values are still updated.
        AccountManager.get(context).addAccountExplicitly(account, password, userData);
        AccountManager.get(context).setAuthToken(account, "full", accessToken);
        Application.getInstance().getPreferences().edit().putString(String.format(PREFERENCE_ACCOUNT_NAME, eventId), accountName).apply();

        // also keep the access token and refresh token on the Application
        Application.getInstance().setAccessToken(eventId, accessToken);
        Application.getInstance().setRefreshToken(eventId, refreshToken);
    }

    /**
     * Only removes the preference; the account, its tokens and the Application's copies stay.
     */
    public static void deleteAccount(long eventID){
        Application.getInstance().getPreferences().edit().remove(String.format(PREFERENCE_ACCOUNT_NAME, eventID)).apply();
    }

}
