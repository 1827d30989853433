/*
 * Removes dialog 3, drops the pending task and item, and opens dialog 2 showing only the item's
 * title and description, with the other info fields blank and scroll at 0.
 */
package com.app.tonosdellamada;

final class TrackInfoRunnableB
implements Runnable {

	final Audio39013 audio;
	final AudioItem item;
	
	TrackInfoRunnableB(Audio39013 value, AudioItem otherItem) {
		
		audio = value;
		item = otherItem;
	}
	
	public final void run() {

		audio.removeDialog(3);
		
		audio.pendingLoadTask = null;
		audio.trackInfoItem = null;
		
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
