/*
 * Reports connectivity through the application's ConnectivityManager.
 */
package com.alsadex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alsadex.Application;

public class NetworkUtils {

    /** @return whether a network connection is up. */
    public static boolean hasNetwork() {
        ConnectivityManager cm = (ConnectivityManager) Application.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as no connection, and so does a network that is present but
        // not yet connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
