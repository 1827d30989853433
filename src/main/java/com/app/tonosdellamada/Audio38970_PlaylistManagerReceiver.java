/*
 * Applies the playlist manager's results to the activity. A load or expand result replaces the
 * activity's playlist with the manager's static current playlist, reapplies the activity's repeat
 * and shuffle modes, syncs it with the audio service and rebinds the list. A failed load starts an
 * expansion, an expansion error clears the refresh spinner, and saved broadcasts are ignored.
 */
package com.app.tonosdellamada;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Playlist manager broadcast receiver.
 */
public class Audio38970_PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio38970 activity;
    
    public Audio38970_PlaylistManagerReceiver(Audio38970 activity) {
        this.activity = activity;
    }

    // Receive broadcast messages from playlist manager service.
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // sync is worked out before the playlist is replaced: it is true when the service has no
        // playlist or its playlist matches the old one, so the service then gets the new object
        // too.
        if ("com.app.tonosdellamada.Audio38970.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            
            // Determine whether to sync when done.
            boolean sync = activity.audioService != null && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().matches(activity.playlist));
            
            // Replace any existing playlist object.
            RepeatMode repeatMode = activity.getRepeatMode();
            ShuffleMode shuffleMode = activity.getShuffleMode();
            Playlist loadedPlaylist = Audio38970_PlaylistManager.getCurrentPlaylist();
            // A null result from the manager leaves the old playlist and the list untouched.
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                // Sync audio service playlist and current item.
                activity.syncPlaylists(activity.playlist);
                // After rebinding, the loaded playlist is saved again, and if sync was true it is
                // handed to the service and refreshed.
                activity.restoreListState(activity.getListView());
                // Save the playlist.
                activity.savePlaylist();
                if (sync) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
        } else if ("com.app.tonosdellamada.Audio38970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            // The playlist could not be loaded from storage, so expand it.
            activity.expandPlaylist();
        else if ("com.app.tonosdellamada.Audio38970.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            
            // Determine whether to sync when done.
            boolean sync = activity.audioService != null && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().matches(activity.playlist));
            
            // Replace any existing playlist object.
            RepeatMode repeatMode = activity.getRepeatMode();
            ShuffleMode shuffleMode = activity.getShuffleMode();
            Playlist expandedPlaylist = Audio38970_PlaylistManager.getCurrentPlaylist();
            // The spinner is removed after this block whether or not a playlist came back.
            if (expandedPlaylist != null) {
                activity.playlist = expandedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                // Sync audio service playlist and current item.
                activity.syncPlaylists(activity.playlist);
                activity.restoreListState(activity.getListView());
                if (sync) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // Remove the progress indicator.
            activity.hideRefreshProgress();
        } else if (!"com.app.tonosdellamada.Audio38970.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.app.tonosdellamada.Audio38970.PlaylistManager.broadcast.ERROR".equals(action)) {
            
            // The STATUS extra holds an ErrorType constant name, and valueOf throws for any other
            // string; only ERROR_EXPANDING acts, by hiding the spinner that expandPlaylist showed.
            String statusString = intent.getStringExtra("com.app.tonosdellamada.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                ErrorType status = ErrorType.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING:
                        // Hide the refresh indicator.
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
