package com.app.tonosdellamada;

import android.view.View;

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
            if (owner.blinkVisible) {
                // True shows the view, false hides it, and the flag flips after each run.
                owner.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                owner.currentTimeView.setVisibility(View.INVISIBLE);
            }
            owner.blinkVisible = !owner.blinkVisible;
		}
	}
}
