package com.app.tonosdellamada;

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
            // listRefreshing is the blink phase here: true shows the view (0), false hides it (4),
            // and it flips after each run.
            if (owner.listRefreshing) {
                owner.timeCurrentView.setVisibility(0);
            } else {
                owner.timeCurrentView.setVisibility(4);
            }
            owner.listRefreshing = !owner.listRefreshing;
		}
	}
}
