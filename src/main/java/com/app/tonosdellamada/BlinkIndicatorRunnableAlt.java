package com.app.tonosdellamada;

import android.view.View;

/**
 * Toggles the current time view each run to make it blink.
 */
final class BlinkIndicatorRunnableAlt implements Runnable {
	final Audio39012 owner;

	BlinkIndicatorRunnableAlt(Audio39012 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		if (owner.timeCurrentView != null) {
            // True shows the view, false hides it, and the flag flips after each run.
            if (owner.blinkVisible) {
                owner.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                owner.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            owner.blinkVisible = !owner.blinkVisible;
		}
	}
}
