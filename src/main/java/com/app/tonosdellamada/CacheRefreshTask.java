/*
 * Brings the cache service's per-item records in line with the playlist and player on a background
 * thread, then refreshes the list on the UI thread if any record changed. Cached entries become
 * unavailable when there is no network or the file check fails. Queued items are downloaded when
 * allowed and no file exists yet. PLAYING or STREAMING marks on items other than the current one
 * reset to STOPPED, and the current item gets the player's live state.
 */
package com.app.tonosdellamada;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

import java.io.File;

// A partir de audios detectados en cache se programan updates visuales y operaciones de descarga.
final class CacheRefreshTask
extends AsyncTask {

	/**
	 * The task reads this at once in doInBackground, so it must be assigned before execute.
	 */
	Audio39012 audio;
	
	protected final Object doInBackground(Object[] args) {
		
		boolean changed = false;
		
		// With no playlist or no cache service, nothing is touched and false is returned, so the
		// list is not refreshed.
		if ((audio.playlist != null) && (audio.audioCacheService != null)) {
			
			boolean hasNetworkAccess = NetworkUtils.isNetworkAvailable();
			boolean allowCellularDownloads = NetworkUtils.isDownloadAllowed();
			
			if (audio.audioService != null) {
				
				boolean ownsActivePlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
				// activeItem comes from the player only when it plays this same playlist;
				// otherwise every entry is compared against AudioItem.empty().
				AudioItem activeItem = ownsActivePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
				
				int count = audio.playlist.getItemCount();
				
				// Checking isCancelled on each pass stops the scan mid-list; AsyncTask then calls
				// onCancelled instead of onPostExecute, so the partial result is dropped.
				for (int i = 0; (i < count) && !isCancelled(); ++i) {
					
					AudioItem item = audio.playlist.getItem(i);
					
					if (item == null) {
						continue;
					}
					
					String url = item.getUri();
					boolean isActiveItem = item.isSameItem(activeItem);
					
					if (audio.audioCacheService.hasEntry(url)) {
								 
						CacheItem cacheItem = audio.audioCacheService.getItem(url);
						
						if (cacheItem.isCached() &&
							(!hasNetworkAccess ||
							 !audio.isCachedFile(url))) {
							audio.audioCacheService.setAvailable(url, false);
							changed = true;
						}
						
						CacheState cacheState = cacheItem.getState();
						
						// A queued item is fetched only when downloads are allowed and no file
						// exists at its cache path, so a finished file is not downloaded twice.
						if (allowCellularDownloads &&
							(cacheState == CacheState.QUEUED)) {
							
							if (item.isDownloadable() && !new File(audio.audioCacheService.getPath(item.getUri())).exists()) {
								audio.audioCacheService.download(item.getUri(), false, false);
							}
							
						} else if (((cacheState == CacheState.PLAYING) ||
								 (cacheState == CacheState.STREAMING)) &&
								(!ownsActivePlaylist || !isActiveItem)) {
							// Only items that are not the player's current item reach this reset.
							audio.audioCacheService.setStatus(url, CacheState.STOPPED);
							changed = true;
						}
					}
					
					// The current item mirrors the player: streaming, playing or paused; a stopped
					// player leaves its status as it was.
					if (ownsActivePlaylist &&
						isActiveItem) {
						
						if (audio.audioService.isPlaying()) {
							
							if (audio.audioService.isStreaming()) {
								audio.audioCacheService.setStatus(url, CacheState.STREAMING);
								changed = true;
								
							} else {
								audio.audioCacheService.setStatus(url, CacheState.PLAYING);
								changed = true;
							}
							
						} else if (audio.audioService.isPaused()) {
							audio.audioCacheService.setStatus(url, CacheState.PAUSED);
							changed = true;
						}
					}
				}
				
			} else {
				
				// Without a player only availability is checked; statuses and downloads are left
				// alone.
				int count = audio.playlist.getItemCount();
				
				for (int i = 0; (i < count) && !isCancelled(); ++i) {
					
					AudioItem item = audio.playlist.getItem(i);
					
					if (item == null) {
						continue;
					}
					
					String url = item.getUri();
					
					if (audio.audioCacheService.hasEntry(url) &&
						audio.audioCacheService.getItem(url).isCached()) {
						
						if (!hasNetworkAccess ||
							!audio.isCachedFile(url)) {
							audio.audioCacheService.setAvailable(url, false);
							changed = true;
						}
					}
				}
			}
		}
		
		return changed;
	}
	
	// Tarea cancelada: sin acciones.
	protected final void onCancelled() {}

	// Finaliza tarea de refresco.
	protected final void onPostExecute(Object result) {
		
		// true if any setAvailable or setStatus call ran during the scan.
		Boolean changed = (Boolean)result;
		
		if (!isCancelled() && changed) {
			
			BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
			
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
