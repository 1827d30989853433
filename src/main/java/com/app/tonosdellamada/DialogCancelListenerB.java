/*
 * When the attached dialog is cancelled, the activity's showingTrackInfo flag is set to false.
 */
package com.app.tonosdellamada;

import android.content.DialogInterface;

final class DialogCancelListenerB
implements DialogInterface.OnCancelListener {

	final Audio39013 audio;
	
	DialogCancelListenerB(Audio39013 value) {
		audio = value;
	}
	
	public final void onCancel(DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}
}
