/*
 * Collects six tag strings through chained setters and passes them to MetadataResult in build().
 * Fields never set stay null, and a repeated call overwrites, so the last value wins. build() can
 * run more than once, each time making a new result from the current fields.
 */
package com.app.tonosdellamada;

final class TrackMetadataBuilder {
    private String title;
    private String artist;
    private String album;
    private String year;
    private String duration;
    private String genre;

    TrackMetadataBuilder title(String title) {
        this.title = title;
        return this;
    }

    TrackMetadataBuilder artist(String artist) {
        this.artist = artist;
        return this;
    }

    TrackMetadataBuilder album(String album) {
        this.album = album;
        return this;
    }

    TrackMetadataBuilder year(String year) {
        this.year = year;
        return this;
    }

    TrackMetadataBuilder duration(String duration) {
        this.duration = duration;
        return this;
    }

    TrackMetadataBuilder genre(String genre) {
        this.genre = genre;
        return this;
    }

    MetadataResult build() {
        return new MetadataResult(title, artist, album, year, duration, genre);
    }
}
