package com.app.tonosdellamada;

/**
 * Toggles the current time view each run to make it blink.
 */
final class BlinkIndicatorRunnable implements Runnable {
    final Audio39015 owner;

    BlinkIndicatorRunnable(Audio39015 owner) {
        this.owner = owner;
    }

	@Override
	public final void run() {
		if (owner.currentTimeView != null) {
            if (owner.loadRequested) {
                // loadRequested is the blink phase here: true shows the view (0), false hides it
                // (4), and the flag flips after each run.
                owner.currentTimeView.setVisibility(0);
            } else {
                owner.currentTimeView.setVisibility(4);
            }
            owner.loadRequested = !owner.loadRequested;
		}
	}
}
