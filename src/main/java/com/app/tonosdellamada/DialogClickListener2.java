/*
 * Clears showingTrackInfo when any button of the dialog is pressed; the button index is ignored.
 */
package com.app.tonosdellamada;

import android.content.DialogInterface;

final class DialogClickListener2
implements DialogInterface.OnClickListener{

	final Audio39012 audio;
	
	DialogClickListener2(Audio39012 value) {
		audio = value;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
        audio.showingTrackInfo = false;
	}
}
