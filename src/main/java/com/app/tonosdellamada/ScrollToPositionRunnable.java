/*
 * Scrolls the given view back to the owner's trackInfoScrollY, reading the value at run time with
 * x fixed at 0.
 */
package com.app.tonosdellamada;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
    final Audio38970 owner;
    final ScrollView scrollView;

    ScrollToPositionRunnable(Audio38970 audio, ScrollView view) {
        owner = audio;
        scrollView = view;
    }


	@Override
	public final void run() {
		scrollView.scrollTo(0, owner.trackInfoScrollY);
	}
}
