package com.app.tonosdellamada;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist. The screens build from their resource arrays; a playlist manager builds on
 * its worker thread, where the task can be cancelled. A track of type playlist (an .m3u file in
 * the playlist's asset folder) is expanded into the tracks that the file lists.
 */
public final class PlaylistExpander {
    // The app's assets, kept from the last screen that built a playlist, for the managers' builds.
    private static AssetManager assets;

    private String id;
    private String name;
    private String description;
    private String genre;
    private String owner;
    private PlaylistTrigger trigger = PlaylistTrigger.MANUAL;
    private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    // Set from the main thread by cancel while build runs on the worker.
    private volatile TaskState state = TaskState.PENDING;
    private boolean failed;

    PlaylistExpander(Context context) {
        // The only place the static assets are set. Expanders made with the other constructor open
        // .m3u files through the assets of one made earlier.
        assets = context.getApplicationContext().getAssets();
    }

    PlaylistExpander(String id, String name) {
        this.id = id;
        this.name = name;
    }

    PlaylistExpander setName(String name) {
        // Also sets the id, so the .m3u folder then comes from this name.
        this.id = name;
        this.name = name;
        return this;
    }

    PlaylistExpander setDescription(String description) {
        this.description = description;
        return this;
    }

    PlaylistExpander setGenre(String genre) {
        this.genre = genre;
        return this;
    }

    PlaylistExpander setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    PlaylistExpander setOwnerClass(String className) {
        this.owner = className;
        return this;
    }

    PlaylistExpander setTrigger(PlaylistTrigger trigger) {
        this.trigger = trigger;
        return this;
    }

    PlaylistExpander setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
        return this;
    }

    PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    // The tracks the playlist already has come first.
    PlaylistExpander setEntries(List<AudioItem> entries) {
        if (entries != null)
            items.addAll(0, entries);
        return this;
    }

    /**
     * Adds the tracks of the four arrays, read by index.
     */
    PlaylistExpander setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
        Resources res = context.getResources();
        return setTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
            res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
    }

    PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        // Only a pending build becomes running. A cancelled one stays cancelled and adds nothing.
        if (state == TaskState.PENDING)
            state = TaskState.RUNNING;
        // Cancel is checked before each track. The other three arrays are read at the same index,
        // so they must be at least as long as files.
        for (int i = 0; i < files.length && state != TaskState.CANCELLED; i++) {
            TrackType type = TrackType.fromWord(types[i]);
            if (type == TrackType.PLAYLIST)
                expand(files[i]);
            else
                items.add(new AudioItem(files[i], titles[i], descriptions[i], type, null, null, null));
        }
        return this;
    }

    /**
     * Adds the tracks an .m3u file lists, with the titles of its #EXTINF lines; a file it cannot
     * read marks the build as failed.
     */
    private void expand(String file) {
        // For id "Audio12345/playlist_x" and file "a.m3u" this opens "Audio12345/a.m3u". With no
        // '/' the file is read from the assets root.
        String folder = id == null || id.indexOf('/') < 0 ? "" : id.substring(0, id.indexOf('/')) + "/";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open(folder + file), "UTF-8"));
            try {
                String title = null;
                for (String line; (line = reader.readLine()) != null && state != TaskState.CANCELLED; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:"))
                        title = line.substring(line.indexOf(',') + 1);
                    else if (line.length() > 0 && !line.startsWith("#")) {
                        // A track with no #EXTINF line is titled by its own path.
                        items.add(new AudioItem(line, title != null ? title : line, "", TrackType.ASSET, null, null, null));
                        title = null;
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            failed = true;
        }
    }

    /**
     * The playlist, or null when it was cancelled or a playlist file could not be read.
     */
    Playlist build() {
        // One unreadable playlist file fails the whole build, even though other tracks were added.
        if (state == TaskState.CANCELLED || failed)
            return null;
        // Building twice is allowed, and each call gives a new Playlist.
        state = TaskState.FINISHED;
        // Given a copy, so later setEntries or setTracks calls do not change the built playlist.
        Playlist playlist = new Playlist(id, name, description, genre, owner, new ArrayList<AudioItem>(items));
        playlist.trigger = trigger;
        playlist.setShuffleMode(shuffleMode);
        playlist.setRepeatMode(repeatMode);
        return playlist;
    }

    void cancel() {
        state = TaskState.CANCELLED;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }
}
