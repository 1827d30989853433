package com.app.tonosdellamada;

import android.os.AsyncTask;

import java.io.File;

/**
 * Brings Audio39014's cache entries in line with their files and the player: an entry whose file
 * is gone is no longer available, and the current track's entry takes the player's state.
 */
final class TrackLoadTask extends AsyncTask<Void, Void, Void> {
    Audio39014 owner;

    @Override
    protected final Void doInBackground(Void... params) {
        // Until both services are bound and a playlist exists, the cache is left untouched.
        if (owner.playlist == null || owner.audioCacheService == null || owner.audioService == null)
            return null;
        // When the player holds another playlist, the empty item matches no track, so no status is
        // set.
        AudioItem current = owner.playlist.matches(owner.audioService.getPlaylist()) ? owner.audioService.getCurrentItem() : AudioItem.empty();
        for (int i = 0; i < owner.playlist.getItemCount() && !isCancelled(); i++) {
            String uri = owner.playlist.getItemKey(i);
            // Only entries marked cached are checked against the disk.
            if (owner.audioCacheService.hasEntry(uri) && owner.audioCacheService.getItem(uri).isCached()
                    && !new File(owner.audioCacheService.getPath(uri)).exists())
                owner.audioCacheService.setAvailable(uri, false);
            // Streaming outranks playing, and playing outranks paused.
            if (owner.playlist.getItem(i).isSameItem(current))
                owner.audioCacheService.setStatus(uri, owner.audioService.isStreaming() ? CacheState.STREAMING
                    : owner.audioService.isPlaying() ? CacheState.PLAYING
                    : owner.audioService.isPaused() ? CacheState.PAUSED : CacheState.STOPPED);
        }
        return null;
    }
}
