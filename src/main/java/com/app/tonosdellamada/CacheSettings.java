/*
 * Reads two flags from private preferences through the application context that StartupHelper
 * holds. Until that context is set, both methods return their defaults.
 */
package com.app.tonosdellamada;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The audio cache settings: caching is on and automatic downloads off unless saved otherwise.
 */
final class CacheSettings {
    static boolean isCachingEnabled() {
        SharedPreferences prefs = getPreferences();
        return prefs == null || prefs.getBoolean("CACHING_ENABLED", true);
    }

    static boolean isAutoDownloadEnabled() {
        SharedPreferences prefs = getPreferences();
        return prefs != null && prefs.getBoolean("AUTO_DOWNLOAD", false);
    }

    /**
     * Null while StartupHelper.appContext is null, which each caller treats as no saved value.
     */
    private static SharedPreferences getPreferences() {
        Context context = StartupHelper.appContext;
        return context == null ? null : context.getSharedPreferences("com.app.tonosdellamada.CacheSettings", Context.MODE_PRIVATE);
    }
}
