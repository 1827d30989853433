/*
 * Runs the playlist-wide cache reconciliation for an Audio39015 screen. Availability is cleared
 * when caching is off or the track is not cached, and queued downloads start when auto-download is
 * on. Stale PLAYING or STREAMING states become STOPPED, and the service's current track is marked
 * STREAMING, PLAYING or PAUSED. The boolean result decides whether the adapter is refreshed, and
 * cancellation stops the loop between items.
 */
package com.app.tonosdellamada;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache entries of the playlist in line with the settings and the playback state.
final class CacheSyncTaskAlt extends AsyncTask {
    /**
     * Must be assigned before execute; it is read without a null check.
     */
    Audio39015 owner;

    @Override
    protected final Object doInBackground(Object... params) {
        boolean changed = false;
		if (owner.playlist != null && owner.audioCacheService != null) {
	        boolean canCacheNetwork = CacheSettings.isCachingEnabled();
	        boolean canCacheQueue = CacheSettings.isAutoDownloadEnabled();
	        if (owner.audioService != null) {
	            // These locals are reused for every item. isPlaying means the item is the
	            // service's current item, not that audio is playing. isStreaming means the entry's
	            // state is PLAYING or STREAMING.
	            boolean isPlaying;
	            AudioItem playing;
	            boolean isStreaming;
	            CacheState state;
	            boolean isCurrentList = owner.playlist.matches(owner.audioService.getPlaylist());
	            // For a playlist the service is not holding, the empty item plus a false
	            // isCurrentList keep the status block below from running.
	            if (isCurrentList) {
	                playing = owner.audioService.getCurrentItem();
	            } else {
	                playing = AudioItem.empty();
	            }
	            int playlistSize = owner.playlist.getItemCount();
	            for (int i = 0; i < playlistSize && !isCancelled(); i++) {
					AudioItem item = owner.playlist.getItem(i);
					if (item != null) {
						String itemId = item.getUri();
						isPlaying = item.isSameItem(playing);
						if (owner.audioCacheService.hasEntry(itemId)) {
							CacheItem cacheItem = owner.audioCacheService.getItem(itemId);
							if (cacheItem.isCached()) {
								// An entry stays cached only while caching is enabled and
								// its file is in the cache.
								if (!canCacheNetwork || !owner.isTrackCached(itemId)) {
									owner.audioCacheService.setAvailable(itemId, false);
									changed = true;
								}
							}
							state = cacheItem.getState();
							isStreaming = false;
							// The download branch runs only when auto-download is on and the entry
							// is QUEUED; every other state goes through the stale-state check.
							if (!canCacheQueue || state != CacheState.QUEUED) {
								if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									isStreaming = true;
								}
								// Example: an entry left STREAMING on a list the service is not
								// playing becomes STOPPED.
								if (isStreaming && (!isCurrentList || !isPlaying)) {
									owner.audioCacheService.setStatus(itemId, CacheState.STOPPED);
									changed = true;
								}
							} else if (item.isDownloadable() && !item.getTrackType().isLocal()) {
								owner.audioCacheService.download(item.getUri(), false, false);
							}
						}
						// Matching is by item, not by entry state, so the current track is marked
						// even when it had no cache entry.
						if (isCurrentList && isPlaying) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.audioCacheService.setStatus(itemId, CacheState.STREAMING);
									changed = true;
								} else {
									owner.audioCacheService.setStatus(itemId, CacheState.PLAYING);
									changed = true;
								}
							} else if (owner.audioService.isPaused()) {
								owner.audioCacheService.setStatus(itemId, CacheState.PAUSED);
								changed = true;
							}
						}
					}
	            }
	        } else {
	            // With no player service, only cached flags are corrected and playback states stay
	            // as they are.
	            int playlistSize = owner.playlist.getItemCount();
	            for (int i = 0; i < playlistSize && !isCancelled(); i++) {
	                AudioItem item = owner.playlist.getItem(i);
	                if (item != null) {
	                    String itemId = item.getUri();
	                    if (owner.audioCacheService.hasEntry(itemId)) {
	                        CacheItem cacheItem = owner.audioCacheService.getItem(itemId);
	                        if (cacheItem.isCached() && !(canCacheNetwork && owner.isTrackCached(itemId))) {
	                            owner.audioCacheService.setAvailable(itemId, false);
	                            changed = true;
	                        }
	                    }
	                }
	            }
	        }
	    }
        return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object changed) {
        // The result is the Boolean from doInBackground. The refresh happens only if the task was
        // not cancelled and something changed.
        if (!isCancelled() && (Boolean) changed) {
            BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
