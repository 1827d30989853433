/*
 * Pushes the player position into the seek bar and time label. It posts owner.playlistRunnable
 * again after 1000 ms only while the service reports playing, so updates stop once playback stops.
 */
package com.app.tonosdellamada;

final class ProgressUpdateRunnable implements Runnable {
    final Audio39015 owner;

    ProgressUpdateRunnable(Audio39015 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        if (this.owner.audioService != null) {
            if (this.owner.seekBar != null) {
                int pos = this.owner.audioService.getPosition();
                // A position of -1 is still passed to setProgress, but the label shows 0:00
                // instead of a formatted time.
                if (pos != -1) {
                    this.owner.seekBar.setProgress(pos);
                    this.owner.showCurrentTime(TimeFormatter.format(pos));
                } else {
                    this.owner.seekBar.setProgress(pos);
                    this.owner.showCurrentTime("0:00");
                }
                if (this.owner.audioService.isPlaying()) {
                    this.owner.seekBar.postDelayed(this.owner.playlistRunnable, 1000);
                }
            }
        }
    }
}
