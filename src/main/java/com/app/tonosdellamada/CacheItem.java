package com.app.tonosdellamada;

/**
 * One entry of the audio cache: where a sound's file goes, its state, its saved playback
 * progress and whether the file is there.
 */
final class CacheItem {
    /**
     * Its URI is empty, so its displayName is empty too.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    final String uri;
    String path = "";
    String displayName;
    CacheState state = CacheState.NONE;
    int progress;
    boolean available;

    CacheItem(String uri) {
        this.uri = uri;
        // The text after the last '/', e.g. ".../a/b.mp3" gives "b.mp3"; with no '/' the whole
        // URI.
        this.displayName = uri.substring(uri.lastIndexOf('/') + 1);
    }

    // The entry of no sound.
    static CacheItem empty() {
        return EMPTY;
    }

    CacheState getState() {
        return state;
    }

    // Whether the downloaded file is available.
    boolean isCached() {
        return available;
    }
}
