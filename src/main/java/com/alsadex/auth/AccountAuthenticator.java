/*
 * Connects the app's account type to Android's AccountManager. addAccount creates no account: it
 * returns an intent for GEAuthentActivity carrying the caller's options and the authenticator
 * response, and AccountManager starts it. getAuthToken signs in again for the current event with
 * the stored password and answers with the new access token or a bad-authentication error;
 * confirmCredentials and updateCredentials return null and hasFeatures reports no features.
 */
package com.alsadex.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alsadex.Application;
import com.alsadex.requesters.v4.V4ServiceWrapper;

/**
 * The authenticator of the app's account type. Adding an account opens the login screen with the
 * caller's options; a token that is no longer cached is fetched again by signing in with the
 * account's password.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

    public static final String ACCOUNT_TYPE = "com.alsadex.eusemcongress.auth";

    private final Context mContext;

    public AccountAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        Intent intent = new Intent(mContext, GEAuthentActivity.class);
        // GEAuthentActivity reads key_event_id and the two hint extras from these options; absent
        // ones leave the hints null and the event id at the base activity's value.
        intent.putExtras(options == null ? new Bundle() : options);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        String password = AccountManager.get(mContext).getPassword(account);
        Bundle result = new Bundle();
        try {
            long eventId = Application.getInstance().getEventId();
            // Jackson's path never returns null: with no access_token field, asText gives an empty
            // string, which is then returned as the token.
            String token = new V4ServiceWrapper(eventId).signIn(account.name, password, null, null).path("access_token").asText();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, token);
        } catch (RuntimeException e) {
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, e.getMessage());
        }
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The label shown for a token type is the type string itself.
        return authTokenType;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Every feature query answers false, whatever features are asked.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
