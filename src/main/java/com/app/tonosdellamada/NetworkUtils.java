/*
 * Answers storage and network questions. The connectivity checks use the application context kept
 * in StartupHelper; before it is set there is no ConnectivityManager, and the network counts as
 * unavailable.
 */
package com.app.tonosdellamada;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

final class NetworkUtils {
    // External storage, where the cached sounds are kept, is mounted.
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isNetworkAvailable() {
        ConnectivityManager manager = getConnectivityManager();
        // No manager or no active network both give false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // Downloads go over an unmetered network only.
    static boolean isDownloadAllowed() {
        // The && runs the metered check only after isNetworkAvailable has found a manager and a
        // connected network.
        return isNetworkAvailable() && !getConnectivityManager().isActiveNetworkMetered();
    }

    private static ConnectivityManager getConnectivityManager() {
        Context context = StartupHelper.appContext;
        // Null while StartupHelper.appContext is not yet set.
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
