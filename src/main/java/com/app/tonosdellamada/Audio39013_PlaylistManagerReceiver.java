/*
 * Applies playlist manager results to the Audio39013 activity. On a load or an expansion it takes
 * the playlist the manager left in its static holder, applies the activity's repeat and shuffle
 * modes, reconciles it with the player service, rebuilds the list and hands it to the service when
 * the service held the previous playlist. A failed load starts an expansion, and a finished or
 * failed expansion removes the refresh progress.
 */
package com.app.tonosdellamada;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio39013_PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio39013 activity;

    public Audio39013_PlaylistManagerReceiver(Audio39013 activity)
    {
        super();

        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if("com.app.tonosdellamada.Audio39013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Decided before the activity's playlist is replaced, since it compares the service
            // against the old one; with a bound service holding no playlist it stays true.
            boolean updateService = (this.activity.audioService != null);

            if(updateService)
            {
                Playlist servicePlaylist = this.activity.audioService.getPlaylist();

                if(servicePlaylist != null)
                {
                    updateService = servicePlaylist.matches(this.activity.playlist);
                }
            }

            RepeatMode repeatMode = this.activity.getRepeatMode();
            ShuffleMode shuffleMode = this.activity.getShuffleMode();
            // A null holder leaves the activity's playlist and list unchanged.
            Playlist playlist = Audio39013_PlaylistManager.getCurrentPlaylist();

            if(playlist != null)
            {
                this.activity.playlist = playlist;

                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setShuffleMode(shuffleMode);

                Audio39013.updatePlaylist(this.activity, this.activity.playlist);

                Audio39013.updateList(this.activity, this.activity.getListView());
                // The loaded playlist is written back at once; the expanded branch skips this
                // because expandPlaylist asks the manager to save after expanding.
                this.activity.savePlaylist();

                if(updateService)
                {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }
            }
        }
        else if("com.app.tonosdellamada.Audio39013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // Falls back to building the playlist from the resource arrays; the result comes back
            // here as PLAYLIST_EXPANDED.
            this.activity.expandPlaylist();
        }
        else if("com.app.tonosdellamada.Audio39013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            boolean updateService = (this.activity.audioService != null);

            if(updateService)
            {
                Playlist servicePlaylist = this.activity.audioService.getPlaylist();

                if(servicePlaylist != null)
                {
                    updateService = servicePlaylist.matches(this.activity.playlist);
                }
            }

            RepeatMode repeatMode = this.activity.getRepeatMode();
            ShuffleMode shuffleMode = this.activity.getShuffleMode();
            Playlist playlist = Audio39013_PlaylistManager.getCurrentPlaylist();

            if(playlist != null)
            {
                this.activity.playlist = playlist;

                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setShuffleMode(shuffleMode);

                Audio39013.updatePlaylist(this.activity, this.activity.playlist);

                Audio39013.updateList(this.activity, this.activity.getListView());

                if(updateService)
                {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }
            }

            // Runs even when the holder is empty, so the spinner started by expandPlaylist always
            // stops.
            this.activity.hideProgress();
        }
        else if("com.app.tonosdellamada.Audio39013.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String statusValue = intent.getStringExtra("com.app.tonosdellamada.PlaylistManager.extra.STATUS");

            ErrorType status;

            if(statusValue != null)
            {
                // A status name that is not an ErrorType constant makes valueOf throw
                // IllegalArgumentException; only ERROR_EXPANDING removes the progress.
                status = ErrorType.valueOf(statusValue);

                switch(status)
                {
                    case ERROR_EXPANDING :
                        this.activity.hideProgress();
                        break;
                    default :
                        break;
                }
            }
        }
    }
}
