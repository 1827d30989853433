/*
 * Runs when a track's tag read finishes. It removes dialog 3 and clears the pending task and item.
 * It fills Audio39014's fields with the item's title and description and the result's artist,
 * album and year, resets the scroll and shows dialog 2. A null result leaves the three tag fields
 * empty.
 */
package com.app.tonosdellamada;

/**
 * Fills Audio39014's track info dialog with a file's tags.
 */
final class TrackItemCallback implements MetadataCallback {
    final Audio39014 owner;
    final AudioItem item;

    TrackItemCallback(Audio39014 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataResult(MetadataResult result) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.getTitle();
        owner.trackInfoArtist = result != null ? result.getArtist() : "";
        owner.trackInfoAlbum = result != null ? result.getAlbum() : "";
        owner.trackInfoYear = result != null ? result.getYear() : "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.getDescription();
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}
