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
        // Playback is kept going while the cache service is bound; disconnect clears it.
        this.audio.keepPlaying = true;
        this.audio.audioCacheService.requestPlay("Audio38970_cache.dat");
        Audio38970.access$4000();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.audio.keepPlaying = false;
        Audio38970.access$6500(this.audio);
        Audio38970.access$4000();
    }
}
