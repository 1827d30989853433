package com.app.tonosdellamada;

/**
 * Shows Audio39014's track info dialog from the item alone, when its file could not be read.
 */
final class RetryTrackInfoRunnable implements Runnable {
    final Audio39014 owner;
    final AudioItem item;

    RetryTrackInfoRunnable(Audio39014 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.getTitle();
        // No tags could be read, so these are blanked rather than left from the track shown
        // before.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.getDescription();
        // A newly shown track starts at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
