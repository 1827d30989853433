/*
 * Walks every item of the owner's playlist off the UI thread and corrects its cache entry.
 * Availability is dropped when caching is off or the file is absent, and queued items are
 * downloaded when auto-download is on. Stale PLAYING or STREAMING states are reset, and the
 * service's current track is marked. The task returns whether any entry changed, and onPostExecute
 * refreshes the list only then. Without a player service, only the availability rule runs.
 */
package com.app.tonosdellamada;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache entries of the playlist in line with the settings and the playback state.
final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute; doInBackground dereferences it without a null check.
     */
    Audio38970 owner;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed = false;
        if (owner.playlist != null && owner.audioCacheService != null) {
            boolean canCache = CacheSettings.isCachingEnabled();
            boolean canQueue = CacheSettings.isAutoDownloadEnabled();
            if (owner.audioService != null) {
                // If the shown playlist is not the one the service holds, current is
                // AudioItem.empty() and isCurrentList stays false. In that case the block that
                // sets PLAYING, STREAMING or PAUSED never runs for this list.
                boolean isCurrentList = owner.playlist.matches(owner.audioService.getPlaylist());
                AudioItem current = (isCurrentList) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                int playlistSize = owner.playlist.getItemCount();
                int i = 0;
                // Cancellation is checked once per item, so a cancelled task stops after the item
                // in progress. AsyncTask then calls onCancelled instead of onPostExecute.
                while (i < playlistSize && !isCancelled()) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item != null) {
                        String audioId = item.getUri();
                        boolean isCurrentTrack = item.isSameItem(current);
                        if (owner.audioCacheService.hasEntry(audioId)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(audioId);
                            // A cached entry loses its cached flag unless caching is enabled and
                            // its file is in the cache.
                            if (cacheItem.isCached() && !(canCache && owner.isCached(audioId))) {
                                owner.audioCacheService.setAvailable(audioId, false);
                                changed = true;
                            }
                            CacheState state = cacheItem.getState();
                            // A QUEUED entry is downloaded only when auto-download is on and the
                            // item is downloadable and not local. With auto-download off, a QUEUED
                            // entry reaches the else-if and is left alone, since it is neither
                            // PLAYING nor STREAMING.
                            if (canQueue && state == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.getTrackType().isLocal()) {
                                    owner.audioCacheService.download(item.getUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isCurrentList || !isCurrentTrack)) {
                                owner.audioCacheService.setStatus(audioId, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs even when hasEntry was false, so the current track gets a
                        // status without a prior entry. Streaming wins over playing, and a service
                        // that is neither playing nor paused leaves the state unchanged.
                        if (isCurrentList && isCurrentTrack) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setStatus(audioId, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    owner.audioCacheService.setStatus(audioId, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setStatus(audioId, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                    i++;
                }
            } else {
                // With no player service bound, playback states are left as they are and only the
                // availability rule applies.
                int size = owner.playlist.getItemCount();
                int i = 0;
                while (i < size && !isCancelled()) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item != null) {
                        String id = item.getUri();
                        if (owner.audioCacheService.hasEntry(id)) {
                            CacheItem ci = owner.audioCacheService.getItem(id);
                            if (ci.isCached() && !(canCache && owner.isCached(id))) {
                                owner.audioCacheService.setAvailable(id, false);
                                changed = true;
                            }
                        }
                    }
                    i++;
                }
            }
        }
        return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        // doInBackground only ever returns its boolean, so this cast and unboxing always hold.
        Boolean changed = (Boolean) result;
        if (!isCancelled() && changed) {
            // The owner's list adapter must be a BaseAdapter; notifyDataSetChanged redraws the
            // rows with the new cache states.
            BaseAdapter listAdapter = (BaseAdapter) owner.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
