package com.app.tonosdellamada;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the player service and syncs it with this screen's playlist.
 */
final class AudioServiceConnection2
implements ServiceConnection {

	final Audio39013 audio;
	
	AudioServiceConnection2(Audio39013 value) {
		
		audio = value;
	}
	
	public final void onServiceConnected(ComponentName name, IBinder service) {
		
		audio.audioService = (AudioService)((ServiceBinder)service).getService();
		audio.bound = true;
		audio.updatePlaybackUi();
		
		if ((audio.playlist != null) && (audio.audioService != null)) {
			
			Playlist activePlaylist = audio.audioService.getPlaylist();
			
			// An empty player takes this playlist and the stored position.
			if ((activePlaylist == null) ||
				(activePlaylist.size() == 0)) {
				
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.prepare();
				audio.audioService.setPosition(audio.getStoredPosition());
				
			} else if (audio.playlist.matches(activePlaylist)) {
				
				audio.playlist = activePlaylist;
				audio.audioService.prepare();
				audio.audioService.setPosition(audio.getStoredPosition());
				
				audio.getStoredPosition();
				PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
				
				if (adapter != null) {
					adapter.setPlaylist(activePlaylist);
				}
			}
			
			audio.getStoredPosition();
			
			// A pending selection is restored and playback restarted only once the service is
			// bound.
			if (audio.needsSelectionRestore) {
				audio.restoreSelection();
				audio.restartPlayback();
			}
		}
	}
	
	public final void onServiceDisconnected(ComponentName name) {
		
		audio.bound = false;
	}
}
