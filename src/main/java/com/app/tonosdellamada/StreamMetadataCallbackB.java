/*
 * Fills the track-info fields from stream metadata, then opens dialog 2 after removing dialog 3
 * and clearing trackInfoTask. Null metadata or the StreamMetadata.empty() instance yields just the
 * item title and a blank status block. Otherwise the song title, when non-empty, follows the item
 * title after a blank line, and the status block lists online state, current and unique listeners,
 * peak, maximum and bitrate on separate lines.
 */
package com.app.tonosdellamada;

final class StreamMetadataCallbackB
implements MetadataListener {

	final Audio39014 audio;
	final AudioItem item;
	
	StreamMetadataCallbackB(Audio39014 otherAudio, AudioItem otherItem) {
		
		audio = otherAudio;
		item = otherItem;
	}
	
	public final void onMetadataReceived(StreamMetadata data) {

		audio.removeDialog(3);
		audio.trackInfoTask = null;
		
		// Empty metadata is recognized only as the exact StreamMetadata.empty() instance.
		if ((data == null) || (data == StreamMetadata.empty())) {
			
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
			
		} else {
			
			String separator = System.getProperty("line.separator");
			
			if (data.getSongTitle().length() > 0) {
				// With title "Radio" and song "Tune" the result is "Radio", two separators,
				// "Tune"; an empty song leaves just "Radio".
				audio.trackInfoTitle = item.getTitle() + separator + separator + data.getSongTitle();
			} else {
				audio.trackInfoTitle = item.getTitle();
			}
			
			// Non-zero status selects the online string, 0 the offline one.
			audio.trackInfoShoutcast = (data.getStreamStatus() != 0 ?
									  audio.getString(R.string.metadata_status_online) : 
									  audio.getString(R.string.metadata_status_offline)) + separator +
									 audio.getString(R.string.metadata_current_listeners, data.getCurrentListeners(), data.getUniqueListeners()) + separator +
									 audio.getString(R.string.metadata_peak_listeners, data.getPeakListeners()) + separator +
									 audio.getString(R.string.metadata_max_listeners, data.getMaxListeners()) + separator +
									 audio.getString(R.string.metadata_bitrate, data.getBitrate());
		}
		
		// Artist, album and year stay blank on every path here.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoDescription = item.getDescription();
		
		// Scroll resets to 0 for the new content, and trackInfoItem is cleared before dialog 2 is
		// shown.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoItem = null;
		audio.showDialog(2);
	}
}
