/*
 * Fills the activity's track-info fields from stream metadata and opens dialog 2, after removing
 * dialog 3 and clearing the pending task. With no metadata, or the shared empty instance, only the
 * item title is shown and the Shoutcast text is blank. Otherwise a non-empty song title is added
 * under the item title, and five localized lines (status, current and unique listeners, peak,
 * maximum, bitrate) are joined with the system line separator. Artist, album and year are blanked
 * in every case.
 */
package com.app.tonosdellamada;

final class ShoutcastMetadataHandler implements MetadataListener {
    final Audio38970 audioActivity;
    final AudioItem audioItem;

    ShoutcastMetadataHandler(Audio38970 audio, AudioItem item) {
        this.audioActivity = audio;
        this.audioItem = item;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata metadata) {
        this.audioActivity.removeDialog(3);
        this.audioActivity.pendingTask = null;
        // The empty check compares by reference with StreamMetadata.empty().
        if ((metadata == null) || (metadata == StreamMetadata.empty())) {
            this.audioActivity.trackTitle = this.audioItem.getTitle();
            this.audioActivity.trackShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // For item "Radio" and song "Tune" the title is "Radio", two separators, then
                // "Tune", giving a blank line between them when the separator is a single newline.
                this.audioActivity.trackTitle = (this.audioItem.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle());
            } else {
                this.audioActivity.trackTitle = this.audioItem.getTitle();
            }
            String status;
            // Any nonzero status counts as online.
            if (metadata.getStreamStatus() != 0) {
                status = this.audioActivity.getString(R.string.metadata_status_online);
            } else {
                status = this.audioActivity.getString(R.string.metadata_status_offline);
            }
            String currentListeners = this.audioActivity.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners());
            String peakListeners = this.audioActivity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners());
            String maxListeners = this.audioActivity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners());
            String bitrate = this.audioActivity.getString(R.string.metadata_bitrate, metadata.getBitrate());
            this.audioActivity.trackShoutcast = (status + lineSeparator + currentListeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate);
        }
        this.audioActivity.trackArtist = "";
        this.audioActivity.trackAlbum = "";
        this.audioActivity.trackYear = "";
        this.audioActivity.trackDescription = this.audioItem.getDescription();
        this.audioActivity.trackInfoScrollY = 0;
        this.audioActivity.showingTrackInfo = true;
        this.audioActivity.pendingItem = null;
        this.audioActivity.showDialog(2);
    }
}
