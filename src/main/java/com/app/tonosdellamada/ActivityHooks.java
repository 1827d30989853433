package com.app.tonosdellamada;

import android.app.Activity;

/**
 * Lifecycle hooks the activities call; they drive the ad fallback.
 */
final class ActivityHooks {

    // Work to do before a launch is scheduled; there is none.
    static void beforeLaunch() {
    }

    static void launch(Activity activity, LaunchTask task) {
        task.run();
    }
}
