/*
 * Each run shows or hides the time view from blinkVisible, then flips the flag, so repeated
 * scheduling makes it blink. A null view skips the toggle.
 */
package com.app.tonosdellamada;

import android.view.View;

// Parpadeo del marcador de tiempo.
final class BlinkRunnable
implements Runnable {

	final Audio39013 audio;
	
	BlinkRunnable(Audio39013 value) {
		audio = value;
	}
	
	public final void run() {
	    
	    if (audio.currentTimeView == null) {
	        return;
	    }

        if (audio.blinkVisible) {
            audio.currentTimeView.setVisibility(View.VISIBLE);
        } else {
            audio.currentTimeView.setVisibility(View.INVISIBLE);
        }
        
        audio.blinkVisible = !audio.blinkVisible;
	}
}
