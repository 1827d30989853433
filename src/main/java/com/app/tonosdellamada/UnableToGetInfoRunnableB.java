/*
 * Removes dialog 3, then shows a long toast saying the track info could not be obtained.
 */
package com.app.tonosdellamada;

import android.widget.Toast;

final class UnableToGetInfoRunnableB
implements Runnable {

	final Audio39013 audio;
	
	UnableToGetInfoRunnableB(Audio39013 value) {
		audio = value;
	}
	
	public final void run() {

		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
