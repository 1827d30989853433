/*
 * Reads tags from an asset file descriptor on a background thread with MediaMetadataRetriever and
 * hands a MetadataResult to the callback on the UI thread. extractMetadata points the retriever at
 * the descriptor's start offset and length, so just that region of the underlying file is read.
 * Any read failure yields MetadataResult.empty() rather than null. Cancelling drops the listener,
 * and onPostExecute also checks isCancelled, so a cancelled load never reports.
 */
package com.app.tonosdellamada;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoader extends AsyncTask implements PendingLoadTask {
    private MetadataCallback listener;

    public MetadataLoader(MetadataCallback callback) {
        this.listener = callback;
    }

    private static MetadataResult extractMetadata(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is used; a null first entry goes straight to the empty result.
        if (descriptors[0] != null) {
            try {
                AssetFileDescriptor assetFileDescriptor = descriptors[0];
                retriever.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                return readMetadata(retriever);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // release runs whether the read succeeded or failed; the return inside the try
                // still passes through here first.
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return MetadataResult.empty();
    }

    /**
     * Reads the tags of the retriever's data source; LocalInfoTask reads local files with it too.
     */
    static MetadataResult readMetadata(MediaMetadataRetriever retriever) {
        TrackMetadataBuilder metadataBuilder = new TrackMetadataBuilder().title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        String artist;
        // Falls back to the album artist when no track artist is present.
        if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null) {
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        } else {
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        // A tag that is absent comes back null from the retriever and is handed to the builder
        // unchanged.
        metadataBuilder = metadataBuilder.artist(artist).album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return metadataBuilder.genre(genre).build();
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // execute(afd) on the raw type passes an Object[], so the descriptor is cast on its own.
        return extractMetadata((AssetFileDescriptor) params[0]);
    }

    @Override
    protected final void onCancelled() {
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        MetadataResult metadataResult = (MetadataResult) result;
        if ((!isCancelled()) && (this.listener != null)) {
            this.listener.onMetadataResult(metadataResult);
        }
    }
}
