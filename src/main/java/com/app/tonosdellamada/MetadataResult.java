/*
 * Holds six tag strings of a sound file that are never changed after construction. Some are read
 * as fields and others through getters.
 */
package com.app.tonosdellamada;

/**
 * The tags of a sound file; a tag the file lacks is null.
 */
final class MetadataResult {
    /**
     * empty() returns this one shared instance each time, with every tag null.
     */
    private static final MetadataResult EMPTY = new MetadataResult(null, null, null, null, null, null);

    final String title;
    private final String artist;
    private final String album;
    private final String year;
    final String duration;
    final String genre;

    MetadataResult(String title, String artist, String album, String year, String duration, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    static MetadataResult empty() {
        return EMPTY;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
