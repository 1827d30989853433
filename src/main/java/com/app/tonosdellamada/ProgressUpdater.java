/*
 * Refreshes the seek bar and time label from the service's position, then reposts the activity's
 * positionUpdater every 1000 ms while the service is playing, so the loop ends once playback
 * stops. A position of -1 is written to the bar unchanged and shown as 0:00. With no service or no
 * seek bar, nothing is updated or reposted.
 */
package com.app.tonosdellamada;

final class ProgressUpdater implements Runnable {
    final Audio38970 audio;

    ProgressUpdater(Audio38970 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (this.audio.audioService != null) {
            if (this.audio.seekBar != null) {
                int position = this.audio.audioService.getPosition();
                if (position != -1) {
                    this.audio.seekBar.setProgress(position);
                    this.audio.showCurrentTime(TimeFormatter.format(position));
                } else {
                    this.audio.seekBar.setProgress(position);
                    this.audio.showCurrentTime("0:00");
                }
                if (this.audio.audioService.isPlaying()) {
                    this.audio.seekBar.postDelayed(this.audio.positionUpdater, 1000L);
                }
            }
        }
    }
}
