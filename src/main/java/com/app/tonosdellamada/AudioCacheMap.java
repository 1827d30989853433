/*
 * Keeps cache entries in insertion order and turns them into one binary form, used both for the
 * index file and for parcels. Lookups by URI fall back to a shared empty entry, so readers get
 * defaults for unknown sounds. Only setStatus adds entries; the other setters ignore URIs with no
 * entry. The listener is told of each status change after the entry is updated, and it is not part
 * of the saved form.
 */
package com.app.tonosdellamada;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by URI. Parcelable, since the whole map travels to the saver and back
 * from the loader; the files are kept in the app's folder of external storage.
 */
final class AudioCacheMap implements AudioCacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is the order writeTo saves and readFrom restores.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private AudioCacheListener listener;

    AudioCacheMap() {
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets the shared empty entry: path "", state NONE, progress 0, not
        // available.
        return item != null ? item : CacheItem.empty();
    }

    // The directory, then a name made from the URI's hash with the URI's file extension.
    @Override
    public String generateFileName(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + (dot > 0 ? name.substring(dot) : "")).getPath();
    }

    @Override
    public void setAvailable(String uri, boolean available) {
        // Ignored for a URI with no entry, as are setPath and setProgress.
        CacheItem item = items.get(uri);
        if (item != null)
            item.available = available;
    }

    @Override
    public String getCacheDirectory() {
        // Rebuilt on each call from the external storage root.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.app.tonosdellamada/cache").getPath();
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public void setPath(String uri, String path) {
        CacheItem item = items.get(uri);
        if (item != null)
            item.path = path;
    }

    @Override
    public String getDisplayName(String uri) {
        return getItem(uri).displayName;
    }

    @Override
    public CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public void setStatus(String uri, CacheState status) {
        CacheItem item = items.get(uri);
        if (item == null) {
            // The new entry takes its display name from the URI's last path segment.
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        item.state = status;
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    @Override
    public void setProgress(String uri, int progress) {
        CacheItem item = items.get(uri);
        if (item != null)
            item.progress = progress;
    }

    @Override
    public void setProgressStatus(String uri, int progress, CacheState status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).available;
    }

    @Override
    public boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    // The index file's form, written by AudioCacheSaver and read by AudioCacheLoader.
    void writeTo(DataOutputStream out) throws IOException {
        // Entry count first, then for each entry its URI, path and state name as modified UTF-8,
        // its progress as an int and available as a boolean; display names are not written.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.uri);
            out.writeUTF(item.path);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.available);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        // The returned map has no listener until a caller sets one.
        AudioCacheMap map = new AudioCacheMap();
        // A zero or negative count gives an empty map; a repeated URI keeps the last entry read.
        for (int n = in.readInt(); n > 0; n--) {
            // The constructor rebuilds the display name from the URI.
            CacheItem item = new CacheItem(in.readUTF());
            item.path = in.readUTF();
            // An unknown state name throws IllegalArgumentException, and a stream that ends early
            // throws EOFException.
            item.state = CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.available = in.readBoolean();
            map.items.put(item.uri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // The parcel carries the index file's form.
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The map is written to memory first so it travels as one byte array; the catch only
        // rethrows as an unchecked exception.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // Reads back the byte array that writeToParcel wrote. A broken one surfaces as
                // IllegalStateException, or as IllegalArgumentException for a bad state name.
                return readFrom(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
