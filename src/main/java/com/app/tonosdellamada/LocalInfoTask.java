/*
 * Reads a sound file's tags with MediaMetadataRetriever on a background thread for the first path
 * given, then passes them to the callback on the main thread unless the task was cancelled.
 */
package com.app.tonosdellamada;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a sound file on the device, as MetadataLoader does for an asset.
 */
final class LocalInfoTask extends AsyncTask<String, Void, MetadataResult> implements PendingLoadTask {
    private MetadataCallback listener;

    LocalInfoTask(MetadataCallback callback) {
        this.listener = callback;
    }

    @Override
    protected MetadataResult doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An unreadable or missing path throws here as a RuntimeException, which yields the
            // all-null result instead of ending the task.
            retriever.setDataSource(paths[0]);
            return MetadataLoader.readMetadata(retriever);
        } catch (RuntimeException e) {
            return MetadataResult.empty();
        } finally {
            try {
                // The finally makes release run after success and after a failed setDataSource.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to read.
            }
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(MetadataResult result) {
        // onPostExecute is not called for a cancelled task; the null check also covers a listener
        // cleared by onCancelled.
        if (!isCancelled() && listener != null)
            listener.onMetadataResult(result);
    }
}
