/*
 * When its dialog is cancelled, cancels the owner's pending task with interruption, clears the
 * pending item and task, and removes dialog 3. With no pending task it does nothing.
 */
package com.app.tonosdellamada;

import android.content.DialogInterface;

final class CancelDownloadListener implements DialogInterface.OnCancelListener {
    final Audio38970 audio;

    CancelDownloadListener(Audio38970 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (this.audio.pendingTask != null) {
            this.audio.pendingTask.cancel(true);
            this.audio.pendingItem = null;
            this.audio.pendingTask = null;
            this.audio.removeDialog(3);
        }
    }
}
