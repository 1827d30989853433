package com.app.tonosdellamada;

/**
 * The audio cache's entries, by the URI of their sound.
 */
interface AudioCacheStore {
    /**
     * AudioCacheMap returns a shared empty entry, not null, for unknown URIs.
     */
    CacheItem getItem(String uri);

    // The absolute path a new download of the URI is saved to.
    String generateFileName(String uri);

    void setAvailable(String uri, boolean available);

    String getCacheDirectory();

    String getPath(String uri);

    void setPath(String uri, String path);

    String getDisplayName(String uri);

    CacheState getStatus(String uri);

    // Creates the entry when there is none.
    void setStatus(String uri, CacheState status);

    void setProgress(String uri, int progress);

    /**
     * In AudioCacheMap the progress is dropped when the entry does not exist yet.
     */
    void setProgressStatus(String uri, int progress, CacheState status);

    // An entry whose file is available.
    boolean isCached(String uri);

    boolean hasEntry(String uri);

    /**
     * A single listener; setting another replaces it.
     */
    void setListener(AudioCacheListener listener);
}
