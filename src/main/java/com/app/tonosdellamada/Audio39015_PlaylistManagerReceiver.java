/*
 * Applies playlist manager results to the list activity. A loaded or expanded playlist replaces
 * the activity's, keeps the user's repeat and shuffle modes, is synced with the audio service and
 * rebound to the list; a loaded one is also saved back. A missing saved playlist triggers an
 * expansion, and an expansion, successful or failed, hides the refresh spinner.
 */
package com.app.tonosdellamada;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio39015_PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio39015 activity;

    public Audio39015_PlaylistManagerReceiver(Audio39015 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean restartPlayer;
        RepeatMode repeatMode;
        ShuffleMode shuffleMode;
        Playlist tall;
        String action = intent.getAction();
        if ("com.app.tonosdellamada.Audio39015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            restartPlayer = true;
            // Evaluated before the playlist is replaced: restartPlayer is false when there is no
            // service, or the service holds a playlist not matching the activity's current one.
            // Because && binds tighter than ||, a service with no playlist keeps it true.
            if (activity.audioService == null || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().matches(activity.playlist)) {
                restartPlayer = false;
            }
            // The modes are read from preferences and applied to the new playlist so that a loaded
            // file does not override the user's settings.
            repeatMode = activity.getRepeatMode();
            shuffleMode = activity.getShuffleMode();
            tall = Audio39015_PlaylistManager.getCurrentPlaylist();
            if (tall != null) {
                activity.playlist = tall;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                // Syncing comes before binding so the list draws with the service's position
                // already applied.
                activity.syncWithService(activity.playlist);
                activity.bindList(activity.getListView());
                activity.savePlaylist();
                if (restartPlayer) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
        } else if ("com.app.tonosdellamada.Audio39015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // No saved playlist could be loaded, so one is expanded from the resource arrays.
            activity.expandPlaylist();
        } else if ("com.app.tonosdellamada.Audio39015.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            restartPlayer = true;
            if (activity.audioService == null || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().matches(activity.playlist)) {
                restartPlayer = false;
            }
            repeatMode = activity.getRepeatMode();
            shuffleMode = activity.getShuffleMode();
            tall = Audio39015_PlaylistManager.getCurrentPlaylist();
            if (tall != null) {
                activity.playlist = tall;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                activity.syncWithService(activity.playlist);
                activity.bindList(activity.getListView());
                if (restartPlayer) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // Runs even when no expanded playlist is available, so the spinner never stays up
            // after an expansion result.
            activity.hideRefreshProgress();
        } else if ("com.app.tonosdellamada.Audio39015.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
        } else if ("com.app.tonosdellamada.Audio39015.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.app.tonosdellamada.PlaylistManager.extra.STATUS");
            if (status != null) {
                // valueOf throws IllegalArgumentException for a status that names no ErrorType;
                // only ERROR_EXPANDING changes the screen.
                ErrorType errorType = ErrorType.valueOf(status);
                switch (errorType) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
