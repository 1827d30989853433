package com.app.tonosdellamada;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service to an Audio39015 screen.
 */
final class CacheServiceConnection2 implements ServiceConnection {
    final Audio39015 owner;

    CacheServiceConnection2(Audio39015 owner) {
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        owner.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
        owner.cacheFlag = true;
        // The file name is fixed per screen class, so each screen keeps its own cache data.
        owner.audioCacheService.requestPlay("Audio38985_cache.dat");
        Audio39015.access$4000();
    }

	@Override
	public final void onServiceDisconnected(ComponentName componentname) {
		// The flag drops before access$6500 runs, so that step sees the service as gone.
		owner.cacheFlag = false;
        Audio39015.access$6500(owner);
        Audio39015.access$4000();
	}
}
