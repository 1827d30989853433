package com.app.tonosdellamada;

import java.util.Locale;

/**
 * Kind of a track, read from the words of the R.array.AudioNNNNN_track_types arrays.
 */
public enum TrackType {
    // A sound in the playlist's asset folder.
    ASSET,
    // A file on the device.
    LOCAL,
    // A sound file on a server, which the cache can download.
    REMOTE,
    // A live stream.
    STREAM,
    // A playlist file (.m3u) in the asset folder, expanded into its tracks.
    PLAYLIST;

    static TrackType fromWord(String word) {
        // Trims and upper-cases, so " stream " reads STREAM; an unknown word throws
        // IllegalArgumentException and a null word NullPointerException.
        return valueOf(word.trim().toUpperCase(Locale.US));
    }

    boolean isLiveStream() {
        return this == STREAM;
    }

    boolean isLocal() {
        return this == LOCAL;
    }
}
