package com.app.tonosdellamada;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Saved, cancelled and error outcomes all clear the saving state and then start any waiting load,
 * so a file switch goes ahead even when the save fails.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service)
	{
		this.service = service;
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.app.tonosdellamada.AudioCacheSaver.broadcast.SAVED".equals(action))
		{
			String filename = intent.getStringExtra("com.app.tonosdellamada.extra.FILENAME");
			if ((null == filename) || (!filename.equals(service.savingFile)))
			{
				return;
			}
			service.broadcastSaved(filename);
			service.saving = false;
			service.savingFile = "";
			// No switch is waiting; the save was a plain save.
			if ((null == service.pendingLoadFile) || (service.pendingLoadFile.length() <= 0))
			{
				return;
			}
			service.startLoad(service.pendingLoadFile);
			// startLoad clears this only when it actually starts; clearing it here also covers an
			// early return, such as a file already loading.
			service.pendingLoadFile = "";
		}
		else if ("com.app.tonosdellamada.AudioCacheSaver.broadcast.CANCELLED".equals(action))
		{
			String filename = intent.getStringExtra("com.app.tonosdellamada.extra.FILENAME");
			if ((null == filename) || (!filename.equals(service.savingFile)))
			{
				return;
			}
			service.broadcastCancelled(filename);
			service.saving = false;
			service.savingFile = "";
			if ((null == service.pendingLoadFile) || (service.pendingLoadFile.length() <= 0))
			{
				return;
			}
			service.startLoad(service.pendingLoadFile);
			service.pendingLoadFile = "";
		}
		else if ("com.app.tonosdellamada.AudioCacheSaver.broadcast.ERROR".equals(action))
		{
			String filename = intent.getStringExtra("com.app.tonosdellamada.extra.FILENAME");
			if ((null == filename) || (!filename.equals(service.savingFile)))
			{
				return;
			}
			service.broadcastError();
			service.saving = false;
			service.savingFile = "";
			if ((null == service.pendingLoadFile) || (service.pendingLoadFile.length() <= 0))
			{
				return;
			}
			service.startLoad(service.pendingLoadFile);
			service.pendingLoadFile = "";
		}
	}
}
