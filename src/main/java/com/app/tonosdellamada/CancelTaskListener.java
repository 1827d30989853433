/*
 * On cancel, stops the owner's track-info task with interruption, clears the fetched item and task
 * references, and removes dialog 3. Nothing happens when no task is pending.
 */
package com.app.tonosdellamada;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {
    final Audio39015 owner;

    CancelTaskListener(Audio39015 owner) {
        this.owner = owner;
    }

	@Override
	public final void onCancel(DialogInterface dialog) {
        if (this.owner.trackInfoTask != null) {
            this.owner.trackInfoTask.cancel(true);
            this.owner.gettingTrackInfoItem = null;
            this.owner.trackInfoTask = null;
            this.owner.removeDialog(3);
        }
	}
}
