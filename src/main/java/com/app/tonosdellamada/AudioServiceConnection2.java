/*
 * Hands the activity's playlist to the playback service once the binder connects, storing the
 * service and setting the bound flag. A service with no playlist or an empty one takes the
 * activity's playlist; a matching one is adopted by the activity instead; any other playlist is
 * left alone. Disconnection only clears the bound flag.
 */
package com.app.tonosdellamada;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection2
implements ServiceConnection {

	final Audio39013 audio;
	
	AudioServiceConnection2(Audio39013 value) {
		
		audio = value;
	}
	
	public final void onServiceConnected(ComponentName name, IBinder service) {
		
		audio.audioService = (AudioService)((ServiceBinder)service).getService();
		audio.bound = true;
		
		if ((audio.playlist != null) && (audio.audioService != null)) {
			
			Playlist activePlaylist = audio.audioService.getPlaylist();
			
			// An empty player takes this playlist.
			if ((activePlaylist == null) ||
				(activePlaylist.getItemCount() == 0)) {
				
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.prepare();
				audio.audioService.configure(Audio39013.debugEnabled);
				
			} else if (audio.playlist.matches(activePlaylist)) {
				
				// Taking the service's instance means the activity and the adapter below read the
				// same object the service plays.
				audio.playlist = activePlaylist;
				audio.audioService.prepare();
				audio.audioService.configure(Audio39013.debugEnabled);
				
				PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
				
				if (adapter != null) {
					adapter.setPlaylist(activePlaylist);
				}
			}
			
			
			// The selection restore runs whenever the flag is set, even if neither branch above
			// changed anything.
			if (audio.needsSelectionRestore) {
				Audio39013.updateList(audio, audio.getListView());
			}
		}
	}
	
	public final void onServiceDisconnected(ComponentName name) {
		
		audio.bound = false;
	}
}
