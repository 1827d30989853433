package com.app.tonosdellamada;

/**
 * What starts a playlist's playback.
 */
public enum PlaylistTrigger {
    /**
     * The only value, and the default in Playlist and PlaylistExpander.
     */
    MANUAL
}
