package com.app.tonosdellamada;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Acts only on results for the service's current loadingFile; results for any other name are
 * ignored.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
	{
		this.service = service;
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.app.tonosdellamada.AudioCacheLoader.broadcast.LOADED".equals(action))
		{
			String filename = intent.getStringExtra("com.app.tonosdellamada.extra.FILENAME");
			if ((null == filename) || (!filename.equals(service.loadingFile)))
			{
				return;
			}
			// The loaded map replaces the current one completely, entries and all.
			service.cacheFile = filename;
			service.cache = (AudioCacheMap) intent.getParcelableExtra("com.app.tonosdellamada.extra.AUDIO_CACHE");
			if (filename.equals(service.pendingLoadFile))
			{
				service.pendingLoadFile = "";
			}
			// The map from the intent is a new object, so a listener has to be set on it here.
			service.cache.setListener(new CacheMapListener(this));
			service.broadcastLoaded(filename);
			service.loading = false;
			service.loadingFile = "";
		}
		else if ("com.app.tonosdellamada.AudioCacheLoader.broadcast.CANCELLED".equals(action))
		{
			String filename = intent.getStringExtra("com.app.tonosdellamada.extra.FILENAME");
			if ((null == filename) || (!filename.equals(service.loadingFile)))
			{
				return;
			}
			// On cancel or error, cacheFile and the current map stay as they were.
			service.broadcastCancelled(filename);
			service.loading = false;
			service.loadingFile = "";
		}
		else if ("com.app.tonosdellamada.AudioCacheLoader.broadcast.ERROR".equals(action))
		{
			String filename = intent.getStringExtra("com.app.tonosdellamada.extra.FILENAME");
			if ((null == filename) || (!filename.equals(service.loadingFile)))
			{
				return;
			}
			service.broadcastError();
			service.loading = false;
			service.loadingFile = "";
		}
	}
}
