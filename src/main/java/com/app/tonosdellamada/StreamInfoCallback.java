/*
 * Turns stream metadata for one item into the track-info fields, then opens dialog 2. A null
 * result, or the shared StreamMetadata.empty() instance, keeps the plain title and no status text.
 * Otherwise the song title is appended after a blank line and a five-line status block is built
 * from listener counts and bitrate. The other fields are blanked, scroll is reset and the pending
 * item is cleared before the dialog is shown.
 */
package com.app.tonosdellamada;

final class StreamInfoCallback implements MetadataListener {
    final Audio39015 owner;
    final AudioItem item;

	StreamInfoCallback(Audio39015 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
	}

	@Override
	public final void onMetadataReceived(StreamMetadata metadata) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        // This is an identity comparison, so an empty-valued object that is not the shared
        // instance takes the else branch.
        if (metadata == null || metadata == StreamMetadata.empty()) {
            this.owner.trackInfoTitle = this.item.getTitle();
            this.owner.trackInfoShoutcast = "";
        } else {
            String ln = System.getProperty("line.separator");
            // Example: item title "Radio" and song "Song" give "Radio", two line separators, then
            // "Song". An empty song title leaves just "Radio".
            if (metadata.getSongTitle().length() > 0) {
                this.owner.trackInfoTitle = this.item.getTitle() + ln + ln + metadata.getSongTitle();
            } else {
                this.owner.trackInfoTitle = this.item.getTitle();
            }
            StringBuilder sb = new StringBuilder();
            // Any nonzero status counts as online. The lines are joined with the platform
            // separator, with none after the bitrate.
            sb.append(metadata.getStreamStatus() != 0 ? this.owner.getString(R.string.metadata_status_online) : this.owner.getString(R.string.metadata_status_offline)).append(ln).append(this.owner.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(ln).append(this.owner.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(ln).append(this.owner.getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(ln).append(this.owner.getString(R.string.metadata_bitrate, metadata.getBitrate()));
            this.owner.trackInfoShoutcast = sb.toString();
        }
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoDescription = this.item.getDescription();
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.gettingTrackInfoItem = null;
        this.owner.showDialog(2);
	}
}
