/*
 * Connects Audio38970 to its AudioService: on connect it stores the service, marks it bound, then
 * reconciles the activity's playlist with the one the service already holds.
 */
package com.app.tonosdellamada;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
    final Audio38970 audio;

    AudioServiceConnection(Audio38970 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.audio.audioService = ((AudioService) ((ServiceBinder) binder).getService());
        this.audio.serviceBound = true;
        if ((this.audio.playlist != null) && (this.audio.audioService != null)) {
            Playlist servicePlaylist = this.audio.audioService.getPlaylist();
            // A missing or empty service playlist is replaced by the activity's. A matching one is
            // adopted instead and the list adapter switched to it, so activity, adapter and
            // service share one instance. A non-empty playlist that does not match is left as is,
            // and prepare is not called.
            if ((servicePlaylist == null) || (servicePlaylist.getItemCount() == 0)) {
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.prepare();
                this.audio.audioService.configure(Audio38970.debug);
            } else if (this.audio.playlist.matches(servicePlaylist)) {
                this.audio.playlist = servicePlaylist;
                this.audio.audioService.prepare();
                this.audio.audioService.configure(Audio38970.debug);
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.audio.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(servicePlaylist);
                }
            }
            // List position is restored only after the playlist is settled, and only when the
            // activity had a playlist.
            if (this.audio.initialScrollPending) {
                this.audio.restoreListState(this.audio.getListView());
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; the audioService reference is kept.
        this.audio.serviceBound = false;
    }
}
