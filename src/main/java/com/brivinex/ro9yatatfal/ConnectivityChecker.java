/*
 * Static network check backed by a context that AudioCacheService supplies.
 */
package com.brivinex.ro9yatatfal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has an active, connected network.
 */
public class ConnectivityChecker {

    private static Context context;

    /**
     * Called once by AudioCacheService.onCreate; isConnected asks this context's
     * ConnectivityManager.
     */
    static void setContext(Context context) {
        // The application context is kept, not the caller's, so the static field does not hold a
        // service alive.
        ConnectivityChecker.context = context.getApplicationContext();
    }

    public static boolean isConnected() {
        // Before setContext, or with no ConnectivityManager or no active network, the answer is
        // false.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
