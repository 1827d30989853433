/*
 * An immutable value holder: every field is final and set once by the constructor, and the getters
 * only return them. The constructor replaces a null song title with an empty string, which is why
 * getSongTitle never returns null.
 */
package com.app.tonosdellamada;

/**
 * A SHOUTcast server's statistics: listener counts, stream status (0 offline), bitrate and the
 * song playing. empty() stands for no statistics and is one shared instance.
 */
final class StreamMetadata {
    /**
     * Every empty() call returns this same object, so an identity check against empty() tells it
     * apart from any built instance, even one with equal values.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int streamStatus;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    StreamMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners,
                   int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static StreamMetadata empty() {
        return EMPTY;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    int getStreamStatus() {
        return streamStatus;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getBitrate() {
        return bitrate;
    }

    // Never null.
    String getSongTitle() {
        return songTitle;
    }
}
