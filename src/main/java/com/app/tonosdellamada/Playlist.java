package com.app.tonosdellamada;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.List;

/**
 * A soundboard's list of sounds with its current index and play modes. Built by PlaylistExpander
 * or read back by PlaylistStore.
 */
public final class Playlist {
    // "AudioNNNNN/playlist_...": the asset folder, then the playlist's own name.
    private final String id;
    private final String name;
    final String description;
    final String genre;
    final String owner;
    private final List<AudioItem> items;
    /**
     * -1 means no current track. getCurrentItem then returns null.
     */
    private int currentIndex = -1;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    // What starts its playback.
    PlaylistTrigger trigger = PlaylistTrigger.MANUAL;

    /**
     * The item list is kept as given, not copied.
     */
    Playlist(String id, String name, String description, String genre, String owner, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.genre = genre;
        this.owner = owner;
        this.items = items;
    }

    /**
     * True when one of the tracks is a playlist file, which the manager expands into its tracks.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // A files array shorter than types is tolerated. Any extra types are checked by their word
        // alone.
        for (int i = 0; i < types.length; i++)
            if (TrackType.fromWord(types[i]) == TrackType.PLAYLIST || (i < files.length && files[i].endsWith(".m3u")))
                return true;
        return false;
    }

    // Nothing needs preparing before playlists are compared.
    static void prepare() {
    }

    String getId() {
        return id;
    }

    String getName() {
        return name;
    }

    String getDescription() {
        return description;
    }

    String getGenre() {
        return genre;
    }

    String getOwner() {
        return owner;
    }

    List<AudioItem> getEntries() {
        // Returns the stored list itself, so changes to it change the playlist.
        return items;
    }

    // The asset folder: the part of the id before '/', or null.
    String getFolder() {
        // For "Audio12345/playlist_x" this gives "Audio12345". An id without '/' gives null.
        int slash = id == null ? -1 : id.indexOf('/');
        return slash < 0 ? null : id.substring(0, slash);
    }

    int getItemCount() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    // Null when index is out of range.
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    // The item's URI, the key of its audio cache entry.
    String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.getUri();
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrent(int index) {
        // -1 never counts as current, even while no track is current.
        return index != -1 && index == currentIndex;
    }

    int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).getUri().equals(uri))
                return i;
        return -1;
    }

    // The same playlist, possibly another copy of it: compared by id.
    boolean matches(Playlist other) {
        // A null id never matches, not even the same object.
        return other != null && id != null && id.equals(other.id);
    }

    // The very same playlist object.
    boolean isSameAs(Playlist other) {
        return this == other;
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    void setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
    }

    /**
     * Moves to the next track. At the end of a track ONE_TRACK stays on it; past the last track
     * only ALL_TRACKS wraps to the first. Returns false when there is no next track.
     */
    boolean next(AdvanceMode mode) {
        if (items.isEmpty())
            return false;
        // An automatic advance under ONE_TRACK keeps the index so the track replays. A manual next
        // moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        // From -1 this starts at the first track.
        int index = currentIndex + 1;
        // With 3 items at index 2, only ALL_TRACKS goes on to index 0.
        if (index >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            index = 0;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Moves to the previous track; before the first only ALL_TRACKS wraps to the last.
     */
    boolean previous() {
        if (items.isEmpty())
            return false;
        // From 0 or -1 the index goes negative. With ALL_TRACKS and 3 items it becomes 2.
        int index = currentIndex - 1;
        if (index < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            index = items.size() - 1;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Takes over the play modes of a playback state (AudioService.getPlaybackState).
     */
    void restoreState(Bundle state) {
        if (state != null) {
            // A missing key keeps the current mode. A stored name that is no constant throws
            // IllegalArgumentException.
            repeatMode = RepeatMode.valueOf(state.getString("REPEAT_MODE", repeatMode.name()));
            shuffleMode = ShuffleMode.valueOf(state.getString("SHUFFLE_MODE", shuffleMode.name()));
        }
    }
}
