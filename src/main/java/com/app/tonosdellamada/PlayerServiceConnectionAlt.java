package com.app.tonosdellamada;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the player service to an Audio39012 screen and syncs the two playlists.
 */
final class PlayerServiceConnectionAlt implements ServiceConnection {
    final Audio39012 owner;

    PlayerServiceConnectionAlt(Audio39012 audio) {
        this.owner = audio;
    }

	@Override
	public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        this.owner.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        this.owner.serviceBound = true;
        Audio39012.access$3000();
        if (this.owner.playlist != null && this.owner.audioService != null) {
            Playlist playlist = this.owner.audioService.getPlaylist();
            // An empty player takes this screen's playlist and is prepared with the current mode.
            if (playlist == null || playlist.size() == 0) {
                this.owner.audioService.setPlaylist(this.owner.playlist);
                this.owner.audioService.prepare();
                this.owner.audioService.setMode(Audio39012.access$4000());
            } else if (this.owner.playlist.matches(playlist)) {
                this.owner.playlist = playlist;
                this.owner.audioService.prepare();
                this.owner.audioService.setMode(Audio39012.access$4000());
                Audio39012.access$4000();
                PlaylistAdapter adapter = (PlaylistAdapter) this.owner.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            Audio39012.access$4000();
            // initialPlaybackPending triggers the two steps only once the service is bound.
            if (this.owner.initialPlaybackPending) {
                Audio39012.access$6300(this.owner);
                Audio39012.access$6400(this.owner);
            }
        }
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentname) {
        // Only the flag changes; audioService keeps its reference.
        this.owner.serviceBound = false;
	}
}
