/*
 * Fills the activity's track-info fields from a tag-read result and opens dialog 2, after removing
 * dialog 3 and clearing the pending task. The title always comes from the item; artist, album and
 * year come from the result, or are blank when it is null. The Shoutcast text is blanked, the
 * scroll position reset to 0, and pendingItem cleared before the dialog is shown.
 */
package com.app.tonosdellamada;

final class MetadataResultHandler implements MetadataCallback {
    final Audio38970 audioActivity;
    final AudioItem audioItem;

    MetadataResultHandler(Audio38970 audio, AudioItem item) {
        this.audioActivity = audio;
        this.audioItem = item;
    }

    @Override
    public final void onMetadataResult(MetadataResult result) {
        this.audioActivity.removeDialog(3);
        this.audioActivity.pendingTask = null;
        this.audioActivity.trackTitle = this.audioItem.getTitle();
        if (result != null) {
            this.audioActivity.trackArtist = result.getArtist();
            this.audioActivity.trackAlbum = result.getAlbum();
            this.audioActivity.trackYear = result.getYear();
        } else {
            this.audioActivity.trackArtist = "";
            this.audioActivity.trackAlbum = "";
            this.audioActivity.trackYear = "";
        }
        this.audioActivity.trackShoutcast = "";
        this.audioActivity.trackDescription = this.audioItem.getDescription();
        this.audioActivity.trackInfoScrollY = 0;
        this.audioActivity.showingTrackInfo = true;
        this.audioActivity.pendingItem = null;
        this.audioActivity.showDialog(2);
    }
}
