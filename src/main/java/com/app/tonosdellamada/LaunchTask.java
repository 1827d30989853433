/*
 * Holds an activity and an intent and, when run, starts that intent from that activity, so the
 * launch can be posted to run later.
 */
package com.app.tonosdellamada;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity's intent when ActivityHooks runs it.
 */
final class LaunchTask implements Runnable {
    final Activity activity;
    final Intent intent;

    LaunchTask(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void run() {
        this.activity.startActivity(this.intent);
    }
}
