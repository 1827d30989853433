package com.app.tonosdellamada;

import android.widget.ScrollView;

/**
 * Restores the saved scroll offset of Audio39014's track info description.
 */
final class ScrollToDescriptionRunnable implements Runnable {
    final Audio39014 owner;
    final ScrollView scrollView;

    ScrollToDescriptionRunnable(Audio39014 owner, ScrollView scrollView) {
        this.owner = owner;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // Only the vertical offset is kept; the horizontal one is always reset to zero.
        scrollView.scrollTo(0, owner.trackInfoScrollY);
    }
}
