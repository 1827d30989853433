/*
 * Binds the player service to an Audio39012 screen and reconciles playlists. An absent or empty
 * service playlist receives the screen's, and a matching one replaces the screen's and its
 * adapter's. Either case is followed by prepare and configure with Audio39012.DEBUG. A
 * non-matching non-empty playlist is left as is, and initialPlaybackPending then triggers
 * updateList.
 */
package com.app.tonosdellamada;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnectionAlt implements ServiceConnection {
    final Audio39012 owner;

    PlayerServiceConnectionAlt(Audio39012 audio) {
        this.owner = audio;
    }

	@Override
	public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        this.owner.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        this.owner.serviceBound = true;
        if (this.owner.playlist != null && this.owner.audioService != null) {
            Playlist playlist = this.owner.audioService.getPlaylist();
            // A null or zero-length service playlist counts as empty and gets the screen's list.
            if (playlist == null || playlist.getItemCount() == 0) {
                this.owner.audioService.setPlaylist(this.owner.playlist);
                this.owner.audioService.prepare();
                this.owner.audioService.configure(Audio39012.DEBUG);
            } else if (this.owner.playlist.matches(playlist)) {
                // The screen takes the service's instance so both refer to the same playlist
                // object.
                this.owner.playlist = playlist;
                this.owner.audioService.prepare();
                this.owner.audioService.configure(Audio39012.DEBUG);
                PlaylistAdapter adapter = (PlaylistAdapter) this.owner.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            if (this.owner.initialPlaybackPending) {
                this.owner.updateList(this.owner.getListView());
            }
        }
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentname) {
        // Only the flag is cleared; audioService keeps its last reference.
        this.owner.serviceBound = false;
	}
}
