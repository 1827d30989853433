/*
 * On cancel, interrupts the pending load task, clears trackInfoItem and the task reference and
 * removes dialog 3; when no task is pending, nothing happens.
 */
package com.app.tonosdellamada;

import android.content.DialogInterface;

final class TrackInfoCancelListenerB
implements DialogInterface.OnCancelListener {

	final Audio39013 audio;
	
	TrackInfoCancelListenerB(Audio39013 value) {
		audio = value;
	}
	
	public final void onCancel(DialogInterface dialog) {

		if (audio.pendingLoadTask != null) {
			
			audio.pendingLoadTask.cancel(true);
			audio.trackInfoItem = null;
			audio.pendingLoadTask = null;
			audio.removeDialog(3);
		}
	}
}
