/*
 * Shows track info without any fetched metadata. It removes dialog 3, clears the task and pending
 * item, and fills title and description from the item. It then blanks the other fields, resets
 * scroll to the top and shows dialog 2.
 */
package com.app.tonosdellamada;

final class ShowMetadataDialogRunnable implements Runnable {
    final Audio39015 owner;
    final AudioItem item;

    ShowMetadataDialogRunnable(Audio39015 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

	@Override
	public final void run() {
		this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.gettingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.item.getTitle();
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.getDescription();
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
	}
}
