/*
 * Clears the activity's showingTrackInfo flag when the dialog it listens to is cancelled.
 */
package com.app.tonosdellamada;

import android.content.DialogInterface;

final class DialogCancelListener2
implements DialogInterface.OnCancelListener {

	final Audio39012 audio;
	
	DialogCancelListener2(Audio39012 value) {
		audio = value;
	}
	
	public final void onCancel(DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}
}
