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

    /**
     * Only the first descriptor is read; a null first entry gives an empty result.
     */
    private static MetadataResult extractMetadata(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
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
                // Released on every path, including the early return of a built result.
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
        // The numbers are MediaMetadataRetriever METADATA_KEY constants, e.g. 7 is title
        // and 2 is artist.
        TrackMetadataBuilder metadataBuilder = new TrackMetadataBuilder().title(retriever.extractMetadata(7));
        String artist;
        // Falls back to key 13, the album artist, when no track artist is present.
        if (retriever.extractMetadata(2) != null) {
            artist = retriever.extractMetadata(2);
        } else {
            artist = retriever.extractMetadata(13);
        }
        metadataBuilder = metadataBuilder.artist(artist).album(retriever.extractMetadata(1)).year(retriever.extractMetadata(8)).duration(retriever.extractMetadata(9));
        String genre = retriever.extractMetadata(6);
        return metadataBuilder.genre(genre).build();
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // execute(afd) on the raw type passes an Object[], so the descriptor is cast on its own.
        return extractMetadata((AssetFileDescriptor) params[0]);
    }

    @Override
    protected final void onCancelled() {
        // Dropping the listener means a result that arrives after cancel is never delivered.
        this.listener = null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        MetadataResult metadataResult = (MetadataResult) result;
        // Checks both, since onCancelled may not have run yet when cancel races completion.
        if ((!isCancelled()) && (this.listener != null)) {
            this.listener.onMetadataResult(metadataResult);
        }
    }
}
