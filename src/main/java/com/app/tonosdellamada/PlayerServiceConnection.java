/*
 * On connect, stores the player service, sets serviceBound and reconciles the playlists. An absent
 * or empty service playlist is replaced by the screen's, while a matching one is adopted by the
 * screen and its adapter. In both cases prepare and configure follow. A different non-empty
 * playlist is left untouched and the service is not prepared. Disconnect only clears serviceBound
 * and keeps the service reference.
 */
package com.app.tonosdellamada;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the player service to an Audio39014 screen and syncs the two playlists.
 */
final class PlayerServiceConnection implements ServiceConnection {
    final Audio39014 owner;

	PlayerServiceConnection(Audio39014 owner) {
        this.owner = owner;
	}

	@Override
	public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        this.owner.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        this.owner.serviceBound = true;
        // Nothing is synced when the screen has no playlist or getService returned null.
        if (this.owner.playlist != null && this.owner.audioService != null) {
            Playlist playlist = this.owner.audioService.getPlaylist();
            if (playlist == null || playlist.getItemCount() == 0) {
                this.owner.audioService.setPlaylist(this.owner.playlist);
                this.owner.audioService.prepare();
                this.owner.audioService.configure(Audio39014.debugLifecycle);
            } else if (this.owner.playlist.matches(playlist)) {
                // After this, the screen, its adapter and the service share one playlist instance.
                this.owner.playlist = playlist;
                this.owner.audioService.prepare();
                this.owner.audioService.configure(Audio39014.debugLifecycle);
                PlaylistAdapter adapter = (PlaylistAdapter) this.owner.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // pendingRestore triggers a list refresh only after the playlists have been
            // reconciled.
            if (this.owner.pendingRestore) {
                this.owner.updateListView(this.owner.getListView());
            }
        }
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentname) {
        this.owner.serviceBound = false;
	}
}
