package com.app.tonosdellamada;

/**
 * Broadcasts each status change of the service's cache map.
 */
final class CacheChangeListener implements AudioCacheListener {
    final AudioCacheService service;

    CacheChangeListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, CacheState state) {
        // Runs synchronously on the thread that called setStatus.
        service.broadcastStatusChange(uri, state);
    }
}
