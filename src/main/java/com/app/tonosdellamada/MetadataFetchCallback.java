/*
 * Handles a metadata result for one track. It removes dialog 3, drops the task and copies title
 * and description from the item and artist, album and year from the result. It then resets the
 * scroll offset and raises showingTrackInfo before showing dialog 2.
 */
package com.app.tonosdellamada;

final class MetadataFetchCallback implements MetadataCallback {
    final Audio39015 owner;
    final AudioItem item;

	MetadataFetchCallback(Audio39015 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
	}

	@Override
	public final void onMetadataResult(MetadataResult metadata) {
		this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.getTitle();
        // A null result blanks artist, album and year, so values from an earlier track never carry
        // over.
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.getArtist();
            this.owner.trackInfoAlbum = metadata.getAlbum();
            this.owner.trackInfoYear = metadata.getYear();
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.getDescription();
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.gettingTrackInfoItem = null;
        this.owner.showDialog(2);
	}
}
