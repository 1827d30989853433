/*
 * Scrolls the given view to x 0 and the owner's saved trackInfoScrollY. The offset is read when
 * run executes, not when the runnable is built.
 */
package com.app.tonosdellamada;

import android.widget.ScrollView;

final class ScrollToLastPositionRunnable implements Runnable {
    final Audio39015 owner;
    final ScrollView scrollView;

    ScrollToLastPositionRunnable(Audio39015 owner, ScrollView scrollView) {
        this.owner = owner;
        this.scrollView = scrollView;
    }

	@Override
	public final void run() {
		this.scrollView.scrollTo(0, this.owner.trackInfoScrollY);
	}
}
