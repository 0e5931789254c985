package com.pelverel.mobilelegendsmp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. AudioCacheService hands it the application
 * context when it is created; before that no connection is reported.
 */
final class ConnectionUtils {

    private static volatile Context context;

    private ConnectionUtils() {
    }

    static void init(Context anyContext) {
        context = anyContext.getApplicationContext();
    }

    static boolean isAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }
}
