package com.app.tonosdellamada;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache entries of the playlist in line with the settings and the playback state.
final class CacheSyncTaskAlt extends AsyncTask {
    Audio38985 owner;

    @Override
    protected final Object doInBackground(Object... params) {
        boolean changed = false;
		// Without a playlist or cache service the task reports no change.
		if (owner.playlist != null && owner.audioCacheService != null) {
	        boolean canCacheNetwork = CacheSettings.isCachingEnabled();
	        boolean canCacheQueue = CacheSettings.isAutoDownloadEnabled();
	        if (owner.audioService != null) {
	            boolean isPlaying;
	            AudioItem playing;
	            boolean isStreaming;
	            CacheState curItem;
	            boolean isCurrentList = owner.playlist.isSameList(owner.audioService.getPlaylist());
	            if (isCurrentList) {
	                playing = owner.audioService.getCurrentItem();
	            } else {
	                // An empty item stands in when the player holds another list, so no entry
	                // matches as current.
	                playing = AudioItem.empty();
	            }
	            int playlistSize = owner.playlist.size();
	            // Cancellation is checked before each item, not during one.
	            for (int i = 0; i < playlistSize && !isCancelled(); i++) {
					AudioItem item = owner.playlist.get(i);
					if (item != null) {
						String itemId = item.getId();
						boolean z = item.isSameItem(playing);
						isPlaying = z;
						if (owner.audioCacheService.contains(itemId)) {
							CacheItem cacheItem = owner.audioCacheService.getItem(itemId);
							if (cacheItem.isCached()) {
								boolean isQueued;
								// An entry stays cached only while caching is enabled and
								// access$3100 accepts the id.
								if (!canCacheNetwork || !Audio38985.access$3100(owner, itemId)) {
									isQueued = false;
								} else {
									isQueued = true;
								}
								if (!isQueued) {
									owner.audioCacheService.setCached(itemId, false);
									changed = true;
								}
							}
							curItem = cacheItem.getState();
							isStreaming = false;
							// Queued entries with auto download on are downloaded; every other
							// state falls through to the reset check.
							if (!canCacheQueue || curItem != CacheState.QUEUED) {
								if (curItem == CacheState.PLAYING || curItem == CacheState.STREAMING) {
									isStreaming = true;
								}
								// PLAYING or STREAMING left on a track that is not current is
								// reset to STOPPED.
								if (isStreaming && (!isCurrentList || !isPlaying)) {
									owner.audioCacheService.setState(itemId, CacheState.STOPPED);
									changed = true;
								}
							} else if (item.isCacheable() && !item.getSource().isLocal()) {
								owner.audioCacheService.download(item.getId(), false, false);
							}
						}
						// The live state of the current track is applied last, overriding any
						// reset above.
						if (isCurrentList && isPlaying) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.audioCacheService.setState(itemId, CacheState.STREAMING);
									changed = true;
								} else {
									owner.audioCacheService.setState(itemId, CacheState.PLAYING);
									changed = true;
								}
							} else if (owner.audioService.isPaused()) {
								owner.audioCacheService.setState(itemId, CacheState.PAUSED);
								changed = true;
							}
						}
					}
	            }
	        } else {
	            int playlistSize = owner.playlist.size();
	            for (int i = 0; i < playlistSize && !isCancelled(); i++) {
	                AudioItem item = owner.playlist.get(i);
	                if (item != null) {
	                    String itemId = item.getId();
	                    if (owner.audioCacheService.contains(itemId)) {
	                        CacheItem cacheItem = owner.audioCacheService.getItem(itemId);
	                        if (cacheItem.isCached() && !(canCacheNetwork && Audio38985.access$3100(owner, itemId))) {
	                            owner.audioCacheService.setCached(itemId, false);
	                            changed = true;
	                        }
	                    }
	                }
	            }
	        }
	    }
        // The result decides whether onPostExecute redraws the list.
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object changed) {
        // No redraw after a cancel or when nothing changed.
        if (!isCancelled() && ((Boolean) changed).booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
