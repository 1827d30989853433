/*
 * Any button press on the dialog sets showingTrackInfo to false, whichever button was pressed.
 */
package com.app.tonosdellamada;

import android.content.DialogInterface;

final class DialogClickListenerB
implements DialogInterface.OnClickListener{

	final Audio39013 audio;
	
	DialogClickListenerB(Audio39013 value) {
		audio = value;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
        audio.showingTrackInfo = false;
	}
}
