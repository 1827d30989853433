package com.app.tonosdellamada;

/**
 * Toggles Audio39014's current time view each run to make it blink.
 */
final class ItemLoaderCallback implements Runnable {
    final Audio39014 owner;

    ItemLoaderCallback(Audio39014 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Shows the view when blinkVisible is true, then flips the flag. Nothing happens until the
        // view exists.
        if (owner.currentTimeView != null) {
            owner.currentTimeView.setVisibility(owner.blinkVisible ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
            owner.blinkVisible = !owner.blinkVisible;
        }
    }
}
