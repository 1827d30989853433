/*
 * Runs the cache-service binding handshake for an Audio39012 screen. On connect it stores the
 * service, sets cacheServiceBound and requests that screen's cache file; on disconnect it clears
 * both. Owner code must therefore null-check audioCacheService.
 */
package com.app.tonosdellamada;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt implements ServiceConnection {
    final Audio39012 owner;

    CacheServiceConnectionAlt(Audio39012 audio) {
        this.owner = audio;
    }

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
        // The cast assumes the binder is a ServiceBinder that wraps an AudioCacheService; any
        // other binder throws ClassCastException.
        this.owner.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.owner.cacheServiceBound = true;
        this.owner.audioCacheService.requestPlay("Audio39012_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
        // The flag is cleared before the service is released.
        this.owner.cacheServiceBound = false;
        this.owner.audioCacheService = null;
	}
}
