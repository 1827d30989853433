package com.app.tonosdellamada;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the main thread, then marks its entry as no longer available and
 * broadcasts DELETED, or broadcasts an error.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final FileDeleteRequest request;

    FileDeleteTask(FileDeleteRequest request) {
        this.request = request;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Exactly one path is expected; false when the file is missing or cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        AudioCacheService service = request.service;
        // onPostExecute runs on the main thread, so the entry changes happen there.
        if (deleted) {
            // Availability goes off before the status change, so the READY broadcast already sees
            // the file gone.
            service.setAvailable(request.uri, false);
            service.setStatus(request.uri, CacheState.READY);
            service.broadcastDeleted(request.uri, request.path);
        } else
            service.broadcastErrorMessage(request.path, "Unable to delete " + request.path);
    }
}
