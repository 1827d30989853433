package com.app.tonosdellamada;

/**
 * State of an audio cache entry: its download, then its playback.
 */
public enum CacheState {
    /**
     * The index file stores these by name; a renamed constant makes old entries unreadable.
     */
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
