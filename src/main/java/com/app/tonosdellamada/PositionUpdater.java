/*
 * Posted on the seek bar, it reads the service position, moves the seek bar, and sets the time
 * label. It posts itself again one second later only while the service is playing, so something
 * must post it again after playback resumes.
 */
package com.app.tonosdellamada;

import android.widget.TextView;

/**
 * Shows Audio39014's playback position on its seek bar and time label, once a second while
 * playing.
 */
final class PositionUpdater implements Runnable {
    final Audio39014 owner;

    PositionUpdater(Audio39014 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // With no service or seek bar it returns without reposting, which ends the update loop.
        if (owner.audioService != null && owner.seekBar != null) {
            int position = owner.audioService.getPosition();
            owner.seekBar.setProgress(position);
            // The label is looked up once and kept in the owner for later runs.
            if (owner.currentTimeView == null)
                owner.currentTimeView = (TextView) owner.findViewById(R.id.time_current);
            if (owner.currentTimeView != null)
                owner.currentTimeView.setText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (owner.audioService.isPlaying())
                owner.seekBar.postDelayed(owner.positionUpdater, 1000L);
        }
    }
}
