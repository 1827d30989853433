/*
 * On connect, unwraps the in-process ServiceBinder, stores the cache service, raises mediaFlag and
 * calls requestPlay with "Audio39014_cache.dat". On disconnect, it clears both fields.
 */
package com.app.tonosdellamada;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Audio39014's connection to the audio cache service.
 */
final class SoundboardServiceConnection implements ServiceConnection {
    final Audio39014 owner;

    SoundboardServiceConnection(Audio39014 owner) {
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast holds only for a ServiceBinder wrapping an AudioCacheService.
        this.owner.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.owner.mediaFlag = true;
        this.owner.audioCacheService.requestPlay("Audio39014_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.owner.mediaFlag = false;
        this.owner.audioCacheService = null;
    }
}
