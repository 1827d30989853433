/*
 * Fills the track-info fields of an Audio39012 screen from stream metadata, then shows dialog 2. A
 * null result, or the shared empty instance, keeps the item title and no status text. Otherwise a
 * non-empty song title is appended after a blank line and a status block of five lines is built.
 * It also clears infoTask and pendingTrackItem, blanks the other fields and resets scroll.
 */
package com.app.tonosdellamada;

final class StreamInfoCallbackAlt implements MetadataListener {
    final Audio39012 owner;
    final AudioItem item;

    StreamInfoCallbackAlt(Audio39012 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

	@Override
	public final void onMetadataReceived(StreamMetadata metadata) {
		// The platform line separator is used both for the blank line in the title and between
		// status lines.
		String CR = System.getProperty("line.separator");
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        // This is an identity check against the shared empty instance, not a comparison of
        // contents.
        if (metadata == null || metadata == StreamMetadata.empty()) {
            this.owner.trackInfoTitle = this.item.getTitle();
            this.owner.trackInfoShoutcast = "";
        } else {
            if (metadata.getSongTitle().length() > 0) {
                this.owner.trackInfoTitle = this.item.getTitle() + CR + CR + metadata.getSongTitle();
            } else {
                this.owner.trackInfoTitle = this.item.getTitle();
            }
            StringBuilder siText = new StringBuilder();
            // A nonzero status reads as online. The block lists status, current and unique
            // listeners, peak, maximum and bitrate, with no trailing separator.
            siText.append(metadata.getStreamStatus() != 0 ? this.owner.getString(R.string.metadata_status_online) : this.owner.getString(R.string.metadata_status_offline)).append(CR).append(this.owner.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(CR).append(this.owner.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(CR).append(this.owner.getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(CR).append(this.owner.getString(R.string.metadata_bitrate, metadata.getBitrate()));
            this.owner.trackInfoShoutcast = siText.toString();
        }
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoDescription = this.item.getDescription();
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrackItem = null;
        this.owner.showDialog(2);
	}
}
