/*
 * Keeps one AccountManager account per event for the leads feature. It remembers which account is
 * current through a preference whose key embeds the event id. Lookups read that preference and
 * match its value against accounts of the app's account type. getOrCreateAccount reports a match
 * through Callbacks at once and otherwise asks the authenticator to add an account.
 * setCurrentAccount runs after a successful login and stores the account, its "leads_full" token
 * and the preference; getAuthTokenOrNull reads the token back, and deleteAccount or an
 * authenticator failure clears the preference.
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
import com.alsadex.utils.CollectionsUtils;
import com.alsadex.utils.Preconditions;

import hugo.weaving.DebugLog;

import java.io.IOException;
import java.util.List;

import timber.log.Timber;

public class LeadsAuthHelper {

    /**
     * Format pattern for the per-event preference key; eventId 42 gives
     * "preferences_leads_account_name_42", so each event keeps its own current account name.
     */
    public static final String  PREFERENCE_LEADS_ACCOUNT_NAME = "preferences_leads_account_name_%d";
    /**
     * Request code passed to startActivityForResult when the login screen is launched; the
     * caller's onActivityResult must check for this value.
     */
    public static final int     REQUEST_CODE_CREATE_ACCOUNT = 100;

    public static String ACCOUNT_NAME = "";

    /**
     * Returns null in three cases: no name is stored for this event, no account of the type
     * exists, or the stored name matches none of the accounts. Only the second case clears the
     * preference; a stored name that matches nothing in a non-empty list stays stored.
     */
    public static Account getCurrentAccountOrNull(Context context, long eventId) {
        String currentAccountName = Application.getInstance().getPreferences().getString(String.format(PREFERENCE_LEADS_ACCOUNT_NAME, eventId), null);
        if(TextUtils.isEmpty(currentAccountName)){
            return null;
        }
        AccountManager am = AccountManager.get(context);

        Account[] accounts = am.getAccountsByType("com.alsadex.eusemcongress.auth");

        if (CollectionsUtils.isEmpty(accounts)){
            // if we have preferences but not account
            Application.getInstance().getPreferences().edit().putString(String.format(PREFERENCE_LEADS_ACCOUNT_NAME, eventId), null).apply();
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

    /**
     * Results of getOrCreateAccount; success can fire synchronously from getOrCreateAccount or
     * later from the addAccount callback on the main thread.
     */
    public interface Callbacks {
        void onGetOrCreateAccountSuccess(Account account);
        void onGetOrCreateAccountCancelled();
        void onGetOrCreateAccountError();
    }

    public static void getOrCreateAccount(Activity context, AuthOptions options, Callbacks callbacks) {
        getOrCreateAccount(context, context, options, callbacks);
    }

    /**
     * callbacks must be non-null. activityLauncher must be a support Fragment or an Activity, but
     * this is only checked once createAccount is reached; a matching existing account returns
     * before that check.
     */
    public static void getOrCreateAccount(Object activityLauncher, Context context, AuthOptions options, Callbacks callbacks) {
        Preconditions.checkNotNull(callbacks);
        String currentAccountName = Application.getInstance().getPreferences().getString(String.format(PREFERENCE_LEADS_ACCOUNT_NAME, options.getEventId()), null);
        AccountManager am = AccountManager.get(context);

        Account[] accounts = am.getAccountsByType("com.alsadex.eusemcongress.auth");

        // Matching needs both a stored name and at least one account; otherwise the flow falls
        // through to account creation.
        if(!TextUtils.isEmpty(currentAccountName) && ! CollectionsUtils.isEmpty(accounts)){
            for (Account a : accounts){
                if(currentAccountName.equals(a.name)){
                    callbacks.onGetOrCreateAccountSuccess(a);
                    return;
                }
            }
        }

        // Reached when no stored name matches; the outcome may arrive through onActivityResult
        // instead of callbacks.
        createAccount(activityLauncher, context, options, callbacks);
    }

    @DebugLog
    public static String getAuthTokenOrNull(Context context, long eventId) {
        Account account = getCurrentAccountOrNull(context, eventId);

        if(account != null) {
            try {
                return AccountManager.get(context).blockingGetAuthToken(account, "leads_full", true);
            } catch (OperationCanceledException e) {
                Timber.w(e, "lel");
            } catch (IOException e) {
                Timber.w(e, "lel");
            } catch (AuthenticatorException e) {
                LeadsAuthHelper.deleteAccount(eventId);
                AccountManager.get(context).removeAccount(account, null, null);
                Timber.w(e, "lel");
            }
        }
        return null;
    }

    /**
     * Removes the token from AccountManager's cache so the next getAuthTokenOrNull asks the
     * authenticator again; the preference and the account are left as they are.
     */
    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken("com.alsadex.eusemcongress.auth", token);
    }


    private static void pickAccount(List<Account> accounts, Callbacks callbacks) {
        callbacks.onGetOrCreateAccountCancelled();
    }

    /**
     * Sends the event id and the login and password hints to the authenticator. A returned login
     * intent is started as GEAuthentActivity with request code REQUEST_CODE_CREATE_ACCOUNT. Its
     * outcome then reaches the launcher's onActivityResult, not callbacks.
     */
    private static void createAccount(final Object activityLauncher, final Context context, AuthOptions authOptions, final Callbacks callbacks) {
        // Fails fast for any other launcher type, since the login screen can only be started from
        // one of these two.
        Preconditions.checkArgument(activityLauncher instanceof Fragment || activityLauncher instanceof Activity);

        Bundle loginOptions = new Bundle();
        // Keys read by the authenticator; the hints come straight from AuthOptions and may be
        // null.
        loginOptions.putLong("key_event_id", authOptions.getEventId());
        loginOptions.putString("extra_auth_hintlogin", authOptions.getHintLogin());
        loginOptions.putString("extra_auth_hintpassword", authOptions.getHintPassword());

        AccountManager am = AccountManager.get(context);

        assert am != null;
        am.addAccount(
                    "com.alsadex.eusemcongress.auth",
                    "leads_full",
                    null, // required features
                    loginOptions,                   /* options: Specifies any additional values
                                                    that can be sent to the authenticator.
                                                    The specific values accepted depend on the specific AccountAuthenticator */                 null, // no activity: the login intent is returned in the result bundle
                    new AccountManagerCallback<Bundle>() {          /* AccountManagerCallback(AccountManagerFuture future): a Callback to be invoked when this AccountManagerFuture is done. */
                        @Override                               public void run(AccountManagerFuture<Bundle> future) {
                            if (future.isCancelled()) {
                                callbacks.onGetOrCreateAccountCancelled();
                                return;
                            }

                            try {
                                Bundle result = future.getResult();
                                Intent launchAuthLogin = result.getParcelable(AccountManager.KEY_INTENT);
                                if (launchAuthLogin != null) {
                                    // The returned intent is rebuilt to target GEAuthentActivity,
                                    // copying only its action and extras.
                                    Intent intent = new Intent(context, GEAuthentActivity.class);
                                    intent.setAction(launchAuthLogin.getAction());
                                    intent.putExtras(launchAuthLogin.getExtras());

                                    if (activityLauncher instanceof Fragment) {
                                        ((Fragment) activityLauncher).startActivityForResult(intent, REQUEST_CODE_CREATE_ACCOUNT);
                                    } else if (activityLauncher instanceof Activity) {
                                        ((Activity) activityLauncher).startActivityForResult(intent, REQUEST_CODE_CREATE_ACCOUNT);
                                    }
                                } else {
                                    // With no intent, the authenticator added the account without
                                    // user input, so the result bundle already names it.
                                    String accountName = result.getString(AccountManager.KEY_ACCOUNT_NAME);
                                    String accountType = result.getString(AccountManager.KEY_ACCOUNT_TYPE);

                                    callbacks.onGetOrCreateAccountSuccess(new Account(accountName, accountType));
                                }
                            } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                                // Any failure of getResult, including cancellation surfaced as
                                // OperationCanceledException, goes to the error callback rather
                                // than the cancelled one.
                                callbacks.onGetOrCreateAccountError();
                            }
                        }                               },
                            null);        // if Null is passed the callback will be invoked on the main thread
    }

    /**
     * Adds the account with its password, stores accessToken under "leads_full" and makes the
     * account current for eventId. The refresh token is not stored, so userData stays empty.
     */
    public static void setCurrentAccount(Context context, String accountName, String password, String accessToken, String refreshToken /* not used */, long eventId){
        Bundle userData = new Bundle();

        Account account = new Account(accountName, "com.alsadex.eusemcongress.auth");
        // addAccountExplicitly returns false if an account with this name already exists; the
        // result is ignored, so the token and preference are still written.
        AccountManager.get(context).addAccountExplicitly(account, password, userData);
        AccountManager.get(context).setAuthToken(account, "leads_full", accessToken);
        Application.getInstance().getPreferences().edit().putString(String.format(PREFERENCE_LEADS_ACCOUNT_NAME, eventId), accountName).apply();
    }

    /**
     * Only forgets which account is current for the event; the AccountManager account and its
     * token remain.
     */
    public static void deleteAccount(long eventID){
        Application.getInstance().getPreferences().edit().remove(String.format(PREFERENCE_LEADS_ACCOUNT_NAME, eventID)).apply();
    }

}
