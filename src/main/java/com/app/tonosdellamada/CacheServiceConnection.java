/*
 * Connects Audio38970 to AudioCacheService: on connect it stores the service, flags it bound and
 * asks it to requestPlay a fixed cache file name; on disconnect both the flag and the reference
 * are cleared.
 */
package com.app.tonosdellamada;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    final Audio38970 audio;

    CacheServiceConnection(Audio38970 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.audio.audioCacheService = ((AudioCacheService) ((ServiceBinder) binder).getService());
        // Marks the cache service as bound; disconnect clears it.
        this.audio.cacheServiceBound = true;
        this.audio.audioCacheService.requestPlay("Audio38970_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.audio.cacheServiceBound = false;
        this.audio.audioCacheService = null;
    }
}
