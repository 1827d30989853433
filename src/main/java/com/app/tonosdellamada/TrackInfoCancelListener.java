/*
 * On cancel, stops a running info lookup with interruption, forgets its item and task and removes
 * dialog 3; without a task, cancelling does nothing.
 */
package com.app.tonosdellamada;

import android.content.DialogInterface;

final class TrackInfoCancelListener
implements DialogInterface.OnCancelListener {

	final Audio39012 audio;
	
	TrackInfoCancelListener(Audio39012 value) {
		audio = value;
	}
	
	public final void onCancel(DialogInterface dialog) {

		if (audio.infoTask != null) {
			
			audio.infoTask.cancel(true);
			audio.pendingTrackItem = null;
			audio.infoTask = null;
			audio.removeDialog(3);
		}
	}
}
