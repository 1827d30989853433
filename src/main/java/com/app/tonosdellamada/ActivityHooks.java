package com.app.tonosdellamada;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Lifecycle hooks the activities call; start, stop and destroy drive the ad fallback.
 */
final class ActivityHooks {

    // Work to do before a launch is scheduled; there is none.
    static void beforeLaunch() {
    }

    /**
     * Runs the task at once on the calling thread; nothing is scheduled or delayed.
     */
    static void launch(Activity activity, LaunchTask task) {
        task.run();
    }

    // The content layout is where an ad view would be added; none is.
    static void onCreate(Activity activity, LinearLayout contentLayout) {
    }

    /**
     * Only start, stop and destroy reach the fallback manager; the other hooks do nothing.
     */
    static void onStart(Activity activity) {
        FallbackManager.notifyStart(activity);
    }

    static void onResume(Activity activity) {
    }

    static void onPause(Activity activity) {
    }

    static void onStop(Activity activity) {
        // Paired with onStart, so the fallback manager sees each activity leave as well as arrive.
        FallbackManager.notifyStop(activity);
    }

    static void onDestroy(Activity activity) {
        FallbackManager.notifyDestroy(activity);
    }

    static void onRestart() {
    }

    static void onBackPressed(Activity activity) {
    }
}
