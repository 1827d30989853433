package com.app.tonosdellamada;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sound of a playlist. Parcelable, since it travels in intents and saved instance state.
 */
public final class AudioItem implements Parcelable {
    /**
     * Only this instance is excluded by isSameItem; another item with the same values still
     * matches others.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET, null, null, null);

    private final String uri;
    private final String title;
    private final String description;
    private final TrackType trackType;
    private final String album;
    private final String artist;
    private final String year;

    AudioItem(String uri, String title, String description, TrackType trackType, String album, String artist, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    /**
     * A placeholder that matches no item.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe: two items are the same when they are one object, or have the same URI and type.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        // isSame(empty(), empty()) is true through the identity check, although isSameItem rejects
        // it.
        return a == b || (a != null && a.isSameItem(b));
    }

    boolean isSameItem(AudioItem other) {
        // Title and metadata play no part: two items with one URI and type are the same track.
        return other != null && this != EMPTY && other != EMPTY && uri.equals(other.uri) && trackType == other.trackType;
    }

    // Asset name within the playlist folder, file path or URL.
    String getUri() {
        return uri;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    String getAlbum() {
        return album;
    }

    String getArtist() {
        return artist;
    }

    String getYear() {
        return year;
    }

    TrackType getTrackType() {
        return trackType;
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * STREAM tracks are not downloadable, only REMOTE ones.
     */
    boolean isDownloadable() {
        return trackType == TrackType.REMOTE;
    }

    // Remote tracks are shared with their URI after the description.
    boolean shareWithUri() {
        // STREAM tracks share their URI too.
        return trackType == TrackType.REMOTE || trackType == TrackType.STREAM;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel reads the fields back in this exact order; any change must be made on
        // both sides.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // Sent by name, so the reading side needs the same TrackType constants.
        out.writeString(trackType.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()),
                in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
