package com.app.tonosdellamada;

/**
 * Receives what RemoteFetchTask read about a live stream.
 */
interface MetadataListener {
    /**
     * On any failure this receives StreamMetadata.empty().
     */
    void onMetadataReceived(StreamMetadata metadata);
}
