package com.app.tonosdellamada;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns downloader broadcasts into cache status updates. URIs without a cache entry are ignored,
 * so no entry is created here.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
	{
		this.service = service;
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.app.tonosdellamada.FileDownloader.broadcast.DOWNLOADING".equals(action))
		{
			String uri = intent.getStringExtra("com.app.tonosdellamada.extra.FROM_URI");
			if ((null == uri) || (uri.length() <= 0))
			{
				return;
			}
			if (service.cache.hasEntry(uri))
			{
				String path = intent.getStringExtra("com.app.tonosdellamada.extra.TO_PATH");
				service.cache.setStatus(uri, CacheState.DOWNLOADING);
				service.broadcastDownloading(uri, path);
			}
		}
		// The actions differ, so at most one branch runs, even though this chain begins with a
		// separate if.
		if ("com.app.tonosdellamada.FileDownloader.broadcast.DOWNLOADED".equals(action))
		{
			String uri = intent.getStringExtra("com.app.tonosdellamada.extra.FROM_URI");
			if ((null == uri) || (uri.length() <= 0))
			{
				return;
			}
			if (!service.cache.hasEntry(uri))
			{
				return;
			}
			String path = intent.getStringExtra("com.app.tonosdellamada.extra.TO_PATH");
			// Availability is set first, so the item is already available when its status becomes
			// DOWNLOADED.
			service.cache.setAvailable(uri, true);
			service.cache.setStatus(uri, CacheState.DOWNLOADED);
			boolean autoplay = intent.getBooleanExtra("com.app.tonosdellamada.extra.AUTOPLAY", false);
			service.broadcastDownloaded(uri, path, autoplay);
		}
		else if ("com.app.tonosdellamada.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String uri = intent.getStringExtra("com.app.tonosdellamada.extra.FROM_URI");
			if ((null == uri) || (uri.length() <= 0))
			{
				return;
			}
			if (!service.cache.hasEntry(uri))
			{
				return;
			}
			// Only the status changes; no broadcast is sent for a cancelled download.
			service.cache.setStatus(uri, CacheState.CANCELLED);
		}
		else if ("com.app.tonosdellamada.FileDownloader.broadcast.ERROR".equals(action))
		{
			String uri = intent.getStringExtra("com.app.tonosdellamada.extra.FROM_URI");
			if ((null == uri) || (uri.length() <= 0))
			{
				return;
			}
			if (!service.cache.hasEntry(uri))
			{
				return;
			}
			// The status is set to ERROR before either error broadcast goes out.
			service.cache.setStatus(uri, CacheState.ERROR);
			String errorMessage = intent.getStringExtra("com.app.tonosdellamada.extra.ERROR_MESSAGE");
			if ((null == errorMessage) || (errorMessage.length() <= 0))
			{
				service.broadcastError();
				return;
			}
			else
			{
				service.broadcastFileError(errorMessage);
				return;
			}
		}
	}
}
