/*
 * Saves one Playlist as a JSON file in app-private storage or loads one back, with progress kept
 * in a state field. The worker calls load or save while the main thread may set state to
 * CANCELLED; both check it through start, and load also checks it between read chunks. Load reads
 * the whole file into memory, then parses it into AudioItems and a Playlist, sets lastModified and
 * FINISHED, or FAILED on bad content. Save writes the playlist and its tracks with the current
 * time as "saved". After a successful load, read returns the result.
 */
package com.app.tonosdellamada;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a playlist as a JSON file in app storage and loads it back. A missing file throws
 * FileNotFoundException; a file that is not a playlist leaves the store failed.
 */
public final class PlaylistStore {
    // Set to CANCELLED from the main thread while the worker loads or saves.
    volatile TaskState state = TaskState.PENDING;
    // When the loaded playlist was saved, in epoch milliseconds.
    long lastModified;
    /**
     * Given by the constructor for a save, or set by a successful load.
     */
    private Playlist playlist;

    PlaylistStore() {
    }

    PlaylistStore(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * A missing file throws FileNotFoundException from openFileInput, leaving state RUNNING.
     */
    void load(Context context, String filename) throws IOException {
        if (!start())
            return;
        InputStream in = context.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            // Cancel is checked between 8 KB chunks; bytes read so far are dropped by the return
            // below.
            for (int n; (n = in.read(buffer)) != -1 && state != TaskState.CANCELLED; )
                bytes.write(buffer, 0, n);
        } finally {
            in.close();
        }
        // A cancelled load keeps the previous playlist and leaves state CANCELLED.
        if (state == TaskState.CANCELLED)
            return;
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                // "uri" and "type" are required; a missing key throws JSONException, and an
                // unknown type name makes valueOf throw IllegalArgumentException, both giving
                // FAILED. A missing title or description reads as "", a missing album, artist or
                // year as null.
                items.add(new AudioItem(t.getString("uri"), t.optString("title"), t.optString("description"),
                    TrackType.valueOf(t.getString("type")), t.optString("album", null), t.optString("artist", null),
                    t.optString("year", null)));
            }
            // "id" is required; save stores a null field by leaving its key out, because
            // JSONObject.put with null removes the key, so absent name, description, genre or
            // owner read back as null.
            playlist = new Playlist(json.getString("id"), json.optString("name", null), json.optString("description", null),
                json.optString("genre", null), json.optString("owner", null), items);
            // The "saved" key that save writes; without it the load fails.
            lastModified = json.getLong("saved");
            state = TaskState.FINISHED;
        } catch (JSONException | IllegalArgumentException e) {
            // On failure, playlist is not replaced, so a fresh store still returns null from read.
            state = TaskState.FAILED;
        }
    }

    // The playlist that load read.
    Playlist read(Context context) {
        // Null before a successful load on a store made without a playlist.
        return playlist;
    }

    /**
     * Needs a store built with a playlist; a null one would fail at the first getter.
     */
    void save(Context context, String filename) throws IOException {
        if (!start())
            return;
        try {
            JSONObject json = new JSONObject();
            json.put("id", playlist.getId());
            json.put("name", playlist.getName());
            json.put("description", playlist.getDescription());
            json.put("genre", playlist.getGenre());
            json.put("owner", playlist.getOwner());
            // Saving time in epoch milliseconds, read back by load as lastModified.
            json.put("saved", System.currentTimeMillis());
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.getEntries()) {
                JSONObject t = new JSONObject();
                t.put("uri", item.getUri());
                t.put("title", item.getTitle());
                t.put("description", item.getDescription());
                t.put("type", item.getTrackType().name());
                t.put("album", item.getAlbum());
                t.put("artist", item.getArtist());
                t.put("year", item.getYear());
                tracks.put(t);
            }
            json.put("tracks", tracks);
            // MODE_PRIVATE replaces any earlier contents of the file; an IOException here or in
            // write propagates with state left RUNNING.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = TaskState.FINISHED;
        } catch (JSONException e) {
            state = TaskState.FAILED;
            // JSON errors are wrapped so callers handle only IOException; state is set to FAILED
            // first.
            throw new IOException(e);
        }
    }

    // Moves a pending task to running; false when it was cancelled first.
    private boolean start() {
        // A store cancelled before its work starts does nothing at all.
        if (state == TaskState.CANCELLED)
            return false;
        state = TaskState.RUNNING;
        return true;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    boolean isFailed() {
        return state == TaskState.FAILED;
    }

    boolean isPending() {
        return state == TaskState.PENDING;
    }

    boolean isRunning() {
        return state == TaskState.RUNNING;
    }
}
