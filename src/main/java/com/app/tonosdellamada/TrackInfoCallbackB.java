/*
 * Copies a metadata lookup result into the track-info fields, then opens dialog 2 after removing
 * dialog 3 and clearing pendingLoadTask and trackInfoItem. With a null result artist, album and
 * year are blank. The item supplies title and description either way, and the shoutcast text is
 * emptied.
 */
package com.app.tonosdellamada;

final class TrackInfoCallbackB
implements MetadataCallback {

	final Audio39013 audio;
	final AudioItem item;
	
	TrackInfoCallbackB(Audio39013 value, AudioItem otherItem) {
		
		audio = value;
		item = otherItem;
	}
	
	public final void onMetadataResult(MetadataResult result) {

		audio.removeDialog(3);
		
		audio.pendingLoadTask = null;
		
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
		audio.trackInfoItem = null;
		audio.showDialog(2);
	}
}
