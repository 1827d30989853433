package com.app.tonosdellamada;

import android.app.Activity;
import android.content.Context;

/**
 * One-time start-up work: keeps the application context for the helpers that take none.
 */
final class StartupHelper {
    static Context appContext;

    static void init(Activity activity) {
        // The application context, so the static field keeps no activity alive.
        appContext = activity.getApplicationContext();
    }
}
