/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3, clearing the
 * lookup task and pending item, and blanking artist, album, year and shoutcast.
 */
package com.app.tonosdellamada;

final class TrackInfoRunnable
implements Runnable {

	final Audio39012 audio;
	final AudioItem item;
	
	TrackInfoRunnable(Audio39012 value, AudioItem otherItem) {
		
		audio = value;
		item = otherItem;
	}
	
	public final void run() {

		audio.removeDialog(3);
		
		audio.infoTask = null;
		audio.pendingTrackItem = null;
		
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
