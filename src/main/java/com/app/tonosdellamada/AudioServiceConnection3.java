/*
 * Attaches a screen to the player service once binding completes. It stores the service, marks the
 * screen bound and reconciles the two playlists so that both use one object. It then restores the
 * list selection if that was waiting on the connection.
 */
package com.app.tonosdellamada;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Audio39015's connection to the player service.
 */
final class AudioServiceConnection3 implements ServiceConnection {
    final Audio39015 owner;

    AudioServiceConnection3(Audio39015 owner) {
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        owner.audioService = (AudioService) ((ServiceBinder) binder).getService();
        owner.bound = true;
        if (owner.playlist != null) {
            Playlist servicePlaylist = owner.audioService.getPlaylist();
            // An empty or missing service playlist is replaced by this screen's playlist.
            if (servicePlaylist == null || servicePlaylist.getItemCount() == 0) {
                owner.audioService.setPlaylist(owner.playlist);
                owner.audioService.prepare();
                owner.audioService.configure(Audio39015.DBG);
            } else if (owner.playlist.matches(servicePlaylist)) {
                // A matching service playlist replaces the screen's own, so both share its index
                // and modes, and the adapter is pointed at it too. A different, non-empty service
                // playlist is left as it is.
                owner.playlist = servicePlaylist;
                owner.audioService.prepare();
                owner.audioService.configure(Audio39015.DBG);
                PlaylistAdapter adapter = (PlaylistAdapter) owner.getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(servicePlaylist);
            }
            if (owner.pendingSelectionRestore)
                owner.bindList(owner.getListView());
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its last reference.
        owner.bound = false;
    }
}
