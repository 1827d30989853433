/*
 * Receives the Audio39012_PlaylistManager results registered in Audio39012.onStart. A loaded or
 * expanded playlist is taken from the manager's static slot, given the activity's repeat and
 * shuffle modes, synced with the player service and shown. A loaded playlist is also saved
 * straight back, and an expansion hides the refresh spinner. PLAYLIST_NOT_LOADED starts an
 * expansion, PLAYLIST_SAVED is ignored, and ERROR hides the spinner only for ERROR_EXPANDING.
 */
package com.app.tonosdellamada;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio39012_PlaylistManagerReceiver extends BroadcastReceiver {

  final Audio39012 activity;

  public Audio39012_PlaylistManagerReceiver(Audio39012 audio) {
	activity = audio;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("com.app.tonosdellamada.Audio39012.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Whether the service is using the current playlist, so it should be handed the new one.
        boolean currentItemIsPlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
        // The check above runs against the playlist about to be replaced, so a service that had no
        // playlist or the old one is handed the new one at the end.
        RepeatMode repeat = activity.getRepeatMode();
        ShuffleMode shuffle = activity.getShuffleMode();
        Playlist playlist = Audio39012_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            activity.playlist = playlist;
            activity.playlist.setRepeatMode(repeat);
            activity.playlist.setShuffleMode(shuffle);
            activity.syncServicePlaylist(activity.playlist);
            activity.updateList(activity.getListView());
            // Only the loaded path saves here; the expansion request already asked for a save
            // after expanding.
            activity.savePlaylist();
            if (currentItemIsPlaying == true) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
            }
        }
     } else if ("com.app.tonosdellamada.Audio39012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
         // This happens on the first run, or any time that the cached playlist does not exist or cannot be found
         activity.expandPlaylist();
     } else if ("com.app.tonosdellamada.Audio39012.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
         boolean currentItemIsPlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
         RepeatMode repeat = activity.getRepeatMode();
         ShuffleMode shuffle = activity.getShuffleMode();
         Playlist playlist = Audio39012_PlaylistManager.getCurrentPlaylist();
         if (playlist != null) {
             activity.playlist = playlist;
             activity.playlist.setRepeatMode(repeat);
             activity.playlist.setShuffleMode(shuffle);
             activity.syncServicePlaylist(activity.playlist);
             activity.updateList(activity.getListView());
             if (currentItemIsPlaying == true) {
                 activity.audioService.setPlaylist(activity.playlist);
                 activity.audioService.refresh();
             }
         }
         // Hidden even when the manager returned no playlist.
         activity.hideRefreshProgress();
     } else if ("com.app.tonosdellamada.Audio39012.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         // no action necessary
     } else if ("com.app.tonosdellamada.Audio39012.PlaylistManager.broadcast.ERROR".equals(action)) {
         String status = intent.getStringExtra("com.app.tonosdellamada.PlaylistManager.extra.STATUS");
         if (status != null) {
             // valueOf throws IllegalArgumentException for a status that is not an ErrorType name.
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
