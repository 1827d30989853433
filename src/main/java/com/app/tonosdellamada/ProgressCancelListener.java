/*
 * Lets the user cancel Audio39014's track info dialog, which stops the running task and forgets
 * its item.
 */
package com.app.tonosdellamada;

import android.content.DialogInterface;

/**
 * Cancelling Audio39014's "getting track info" dialog stops the running task.
 */
final class ProgressCancelListener implements DialogInterface.OnCancelListener {
    final Audio39014 owner;

    ProgressCancelListener(Audio39014 owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // With no task running, cancelling does nothing more.
        if (owner.trackInfoTask != null) {
            // true lets the task's worker thread be interrupted.
            owner.trackInfoTask.cancel(true);
            owner.trackInfoItem = null;
            owner.trackInfoTask = null;
            // Dialog 3 is the same one NoPlaylistRunnable removes.
            owner.removeDialog(3);
        }
    }
}
