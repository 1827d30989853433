package com.app.tonosdellamada;

/**
 * Broadcasts each status change of a cache map that the loader brought in.
 */
final class CacheMapListener implements AudioCacheListener {
    final AudioCacheService.AudioCacheLoaderReceiver receiver;

    CacheMapListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String uri, CacheState state) {
        // Reaches the service through the receiver that took in the loaded map.
        receiver.service.broadcastStatusChange(uri, state);
    }
}
