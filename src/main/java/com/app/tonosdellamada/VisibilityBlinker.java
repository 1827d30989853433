/*
 * Each run flips the current-time label between visible and invisible, using INVISIBLE so the
 * layout keeps its space; while the label is null the flag is not toggled either.
 */
package com.app.tonosdellamada;

import android.view.View;

final class VisibilityBlinker implements Runnable {
    final Audio38970 audio;

    VisibilityBlinker(Audio38970 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (this.audio.currentTimeView != null) {
            if (this.audio.blinkVisible) {
                this.audio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.audio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.audio.blinkVisible = (!this.audio.blinkVisible);
        }
    }
}
