/*
 * Stores the cache service when it connects, sets pendingStart and asks it to play the fixed entry
 * "Audio39013_cache.dat". Disconnection clears the flag and the reference, so users of
 * audioCacheService must check it for null.
 */
package com.app.tonosdellamada;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3
implements ServiceConnection {

	final Audio39013 audio;
	
	CacheServiceConnection3(Audio39013 value) {
		
		audio = value;
	}
	
	public final void onServiceConnected(ComponentName name, IBinder service) {

		audio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
		audio.pendingStart = true;
		audio.audioCacheService.requestPlay("Audio39013_cache.dat");
	}

	public final void onServiceDisconnected(ComponentName name) {

		audio.pendingStart = false;
		audio.audioCacheService = null;
	}
}
