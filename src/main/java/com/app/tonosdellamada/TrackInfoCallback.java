/*
 * Takes a metadata lookup result into the track-info fields and opens dialog 2, first removing
 * dialog 3 and clearing infoTask and pendingTrackItem. A null result leaves artist, album and year
 * empty. Title and description always come from the item, and the shoutcast text is always blank.
 */
package com.app.tonosdellamada;

final class TrackInfoCallback
implements MetadataCallback {

	final Audio39012 audio;
	final AudioItem item;
	
	TrackInfoCallback(Audio39012 value, AudioItem otherItem) {
		
		audio = value;
		item = otherItem;
	}
	
	public final void onMetadataResult(MetadataResult result) {

		audio.removeDialog(3);
		
		audio.infoTask = null;
		
		audio.trackInfoTitle = item.getTitle();
		
		if (result != null) {
			
			audio.trackInfoArtist = result.getArtist();
			audio.trackInfoAlbum = result.getAlbum();
			audio.trackInfoYear = result.getYear();
			
		} else {
			
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		audio.showDialog(2);
	}
}
