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
            // listRefreshing is the blink phase here: true shows the view, false hides it, and it
            // flips after each run.
            if (owner.listRefreshing) {
                owner.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                owner.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            owner.listRefreshing = !owner.listRefreshing;
		}
	}
}
