/*
 * Receives the cache service once binding completes and stores it on the owning screen. It then
 * sets serviceStopFlag and immediately issues a request for this screen's own cache file. On
 * disconnect, both the flag and the reference are cleared.
 */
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
        // The service is stored before requestPlay because that call goes through the owner's
        // field. A binder that is not a ServiceBinder throws ClassCastException here.
        owner.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
        owner.serviceStopFlag = true;
        owner.audioCacheService.requestPlay("Audio39015_cache.dat");
    }

	@Override
	public final void onServiceDisconnected(ComponentName componentname) {
		// The flag drops before the service is released.
		owner.serviceStopFlag = false;
        owner.audioCacheService = null;
	}
}
