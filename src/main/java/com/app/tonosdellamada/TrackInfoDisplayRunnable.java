/*
 * Shows dialog 2 for an item without reading tags: removes dialog 3, clears the pending task and
 * item, takes title and description from the item, blanks the other fields, resets scroll to 0 and
 * sets showingTrackInfo before showing.
 */
package com.app.tonosdellamada;

final class TrackInfoDisplayRunnable implements Runnable {
    final Audio38970 audioActivity;
    final AudioItem audioItem;

    TrackInfoDisplayRunnable(Audio38970 audio, AudioItem item) {
        this.audioActivity = audio;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        this.audioActivity.removeDialog(3);
        this.audioActivity.pendingTask = null;
        this.audioActivity.pendingItem = null;
        this.audioActivity.trackTitle = this.audioItem.getTitle();
        this.audioActivity.trackArtist = "";
        this.audioActivity.trackAlbum = "";
        this.audioActivity.trackYear = "";
        this.audioActivity.trackShoutcast = "";
        this.audioActivity.trackDescription = this.audioItem.getDescription();
        this.audioActivity.trackInfoScrollY = 0;
        this.audioActivity.showingTrackInfo = true;
        this.audioActivity.showDialog(2);
    }
}
