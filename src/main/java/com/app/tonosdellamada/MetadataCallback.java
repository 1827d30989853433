package com.app.tonosdellamada;

/**
 * Receives the tags that MetadataLoader or LocalInfoTask read from a file.
 */
interface MetadataCallback {
    /**
     * From LocalInfoTask it is called on the main thread and never after a cancel.
     */
    void onMetadataResult(MetadataResult result);
}
