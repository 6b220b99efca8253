/*
 * Hands AccountManager the binder of a new AccountAuthenticator on each bind.
 */
package com.alsadex.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Binds the account authenticator for AccountManager. */
public class AuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new AccountAuthenticator(this).getIBinder();
    }
}
