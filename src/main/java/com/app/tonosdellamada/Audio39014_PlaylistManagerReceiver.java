package com.app.tonosdellamada;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Installs playlists from Audio39014's manager and moves the audio service onto them. When the
 * service plays a matching playlist, the index of its current track is carried over.
 */
public class Audio39014_PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio39014 activity;
	
	
    /**
     * The activity's playlist, service, list and refresh indicator are read and changed from the
     * manager's broadcasts.
     */
    public Audio39014_PlaylistManagerReceiver(Audio39014 activity) {
    	this.activity = activity;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
    	
    	// Get the intent action.

    	final String action = intent.getAction();

    	// Playlist was loaded.
		
    	if ("com.app.tonosdellamada.Audio39014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			
    		// Find out whether the service plays this activity's playlist
    		// (or no playlist at all) before the playlist is replaced.
    		
    		boolean isActive = (activity.audioService != null) && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
    		
			// Modes are read before the activity's playlist is replaced and then copied onto the
			// loaded one.
			RepeatMode repeatMode = activity.getRepeatMode();
			ShuffleMode shuffleMode = activity.getShuffleMode();
			// When this is null, nothing is installed, saved or handed to the service.
			Playlist playlist = Audio39014_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {

				// Save the loaded playlist and update the modes.

				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);

				// If there is an audio service, hand the new playlist to it,
				// keeping the index of the track the service is on.

				if (activity.audioService != null && playlist != null) {
					// playlist is already non-null at this point, so only the bound-service check
					// matters.
					boolean updateService = true;
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					if (servicePlaylist != null) {

						// Update the current index of the new playlist.
    					
						Playlist.prepare();
						// prepareCompare() is called before every isIdentical() check.
						boolean isSame = servicePlaylist.isSameAs(activity.playlist);
						// activity.playlist already holds the loaded playlist, so this compares
						// the service's playlist with the new one. When they are the same, no
						// index is carried over, but the state is still restored.
						if (!isSame) {

							// activity.playlist and playlist are the same object here. A
							// non-matching service playlist leaves updateService false.
							boolean isPlaylist = servicePlaylist.matches(playlist);
							if (isPlaylist) {
								// The service's index is kept if it still points at the service's
								// current item. Otherwise the item is looked up by object, then by
								// address, and -1 is used if neither matches.
								int index = servicePlaylist.getCurrentIndex();

								// If the index and the audio item of the
								// service don't match, search the new
								// playlist for the current item.

								if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
									// Example: the service is at index 2, but the loaded list
									// holds its item at 5, so index becomes 5. If the item is
									// found neither by object nor by address, index becomes -1.
									AudioItem current = activity.audioService.getCurrentItem();
									if (current != null) {
										index = playlist.indexOf(current);
										
										// We couldn't locate the current item by using its object
										// reference. Try its address instead.
										
										if (index == -1)
											index = playlist.indexOfUri(current.getUri());
									}
									else
										// There is no current track.
										
										index = -1;
								}

								// If the index is valid, set it in the new playlist.

								if (playlist.isValidIndex(index)) {
									// Only a valid index is applied. With -1, the loaded playlist
									// keeps its own index.
									playlist.setCurrentIndex(index);
								}
							}
							else {

								// Another playlist is playing; leave the service alone.

								updateService = false;
							}
						}

						// The session state is copied only when the service stays on this
						// playlist.
						if (updateService)
							playlist.restoreState(activity.audioService.getPlaybackState());
					}

					// Update the new playlist on the audio service.

					if (updateService) {
						// When the service has no playlist, updateService stays true. The loaded
						// list is then handed over with no index carried over and no state
						// restored.
						activity.audioService.setPlaylist(playlist);
						activity.audioService.refresh();
					}
				}

				// Update the list view with the loaded playlist.

				activity.updateListView(activity.getListView());
				// After a load, the playlist is written back through the manager's static field.
				activity.savePlaylist();

				// isActive was computed from the old playlist, before it was replaced.
				if (isActive) {
    	    		// When the block above has already updated the service, the same playlist is
    	    		// set and refreshed a second time here.
    	    		activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
    	}
    	
    	// The playlist could not be loaded. Start the task to expand it.
    	
    	else if ("com.app.tonosdellamada.Audio39014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    		// A failed load falls back to building the playlist again.
    		activity.expandPlaylist();
    	}

    	// The playlist was expanded by the updater. Update the list view with
    	// the loaded playlist.

    	else if ("com.app.tonosdellamada.Audio39014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

    		// Find out whether the service plays this activity's playlist
    		// (or no playlist at all) before the playlist is replaced.
    		
    		boolean isActive = (activity.audioService != null) && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
    		
			// Same steps as for a loaded playlist, except that the playlist is not saved here. The
			// spinner is hidden at the end.
			RepeatMode repeatMode = activity.getRepeatMode();
			ShuffleMode shuffleMode = activity.getShuffleMode();
			Playlist playlist = Audio39014_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {

				// Save the loaded playlist and update the modes.

				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);

				// If there is an audio service, hand the new playlist to it,
				// keeping the index of the track the service is on.
				
				if (activity.audioService != null && playlist != null) {
					boolean updateService = true;
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					if (servicePlaylist != null) {

						// Update the current index of the new playlist.
						
						Playlist.prepare();
						// The same index carry-over as for a loaded playlist, and it also compares
						// against the already replaced activity.playlist.
						boolean isSame = servicePlaylist.isSameAs(activity.playlist);
						if (!isSame) {
							
							boolean isPlaylist = servicePlaylist.matches(playlist);
							if (isPlaylist) {
								int index = servicePlaylist.getCurrentIndex();
								
								// If the index and the audio item of the
								// service don't match, search the new
								// playlist for the current item.
								
								if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
									AudioItem current = activity.audioService.getCurrentItem();
									if (current != null) {
										index = playlist.indexOf(current);
										
										// We couldn't locate the current item by using its object
										// reference. Try its address instead.
										
										if (index == -1)
											index = playlist.indexOfUri(current.getUri());
									}
									else
										// There is no current track.
										
										index = -1;
								}
								
								// If the index is valid, set it in the new playlist.

								if (playlist.isValidIndex(index)) {
									playlist.setCurrentIndex(index);
								}
							}
							else {

								// Another playlist is playing; leave the service alone.

								updateService = false;
							}
						}
						
						if (updateService)
							playlist.restoreState(activity.audioService.getPlaybackState());
					}
					
					// Update the new playlist on the audio service.
					
					if (updateService) {
						activity.audioService.setPlaylist(playlist);
						activity.audioService.refresh();
					}
				}

				// Update the list view with the loaded playlist.

				activity.updateListView(activity.getListView());
				
				// As after a load, this can set and refresh the service a second time.
				if (isActive) {
    	    		activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}

    		// Hide the loading spinner.
    		
    		activity.hideRefreshing();
    	}

    	// The playlist was saved by the updater. There is nothing to do here.
    	
    	else if ("com.app.tonosdellamada.Audio39014.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    	}
    	
		// Manage error messages sent by the updater.
		
    	else if ("com.app.tonosdellamada.Audio39014.PlaylistManager.broadcast.ERROR".equals(action)) {
    		
    		// A null status is ignored. valueOf throws on a name that is not an ErrorType
    		// constant.
    		String value = intent.getStringExtra("com.app.tonosdellamada.PlaylistManager.extra.STATUS");
    		if (value != null) {
    			
    			// This is an error reported by the playlist manager. Handle
    			// each of the possible values.
    			
    			ErrorType errorType = ErrorType.valueOf(value);
    			switch (errorType) {
    			// Only an expand error turns off the refresh indicator.
    			case ERROR_EXPANDING:
    				activity.hideRefreshing();
    				break;

    			default:
    				break;
    			}
    		}
    	}
	}
}
