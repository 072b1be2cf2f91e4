/*
 * Answers whether the device has a connected network, for code without a Context, using a Context
 * stored once through setContext. Until that call both checks return false.
 */
package com.mivorio.dev230101.app298731;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for code that has no Context at hand. It answers false until setContext has been
 * called.
 */
public final class NetworkCheck {

    /**
     * Static, so it lives as long as the process; passing the application context, as the
     * parameter name asks, keeps no screen alive.
     */
    private static Context context;

    private NetworkCheck() {
    }

    public static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * True when there is an active network and it is connected.
     */
    public static boolean isAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null when the service is unavailable, and that also counts
        // as no network.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network, and isConnected is false
        // while a network is still connecting.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * No setting restricts downloads, so this is the same as isAvailable.
     */
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
