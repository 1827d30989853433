/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome both as a broadcast and as a status string in a private preferences file, which
 * other components poll through readStatus and the is... helpers. Loading fills the static current
 * playlist from a file, but only if the file is not older than a given age. Expanding rebuilds
 * that playlist with tracks from four string-array resources and can save the result. Saving
 * writes the current playlist to a named file. A cancel request is caught on the main thread in
 * onStartCommand, which flags the running store or expander and stops the service.
 */
package com.app.tonosdellamada;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio39015_PlaylistManager extends IntentService 
{
	/**
	 * Name of the preferences file that setStatus writes and readStatus reads, so the status can
	 * be seen from outside this service instance.
	 */
	private static final String DYNAMIC_PLAYLIST_PM_PREFS_KEY = "com.app.tonosdellamada.Audio39015.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";

	private static final String PLAYLIST_LOAD_ACTION = "com.app.tonosdellamada.Audio39015.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_EXPAND_ACTION = "com.app.tonosdellamada.Audio39015.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_SAVE_ACTION = "com.app.tonosdellamada.Audio39015.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_CANCEL_ACTION = "com.app.tonosdellamada.Audio39015.PlaylistManager.action.CANCEL";

	private static final String DYNAMIC_PLAYLIST_PM_PL_LOADED_ACTION = "com.app.tonosdellamada.Audio39015.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String DYNAMIC_PLAYLIST_PM_PL_NOT_LOADED_ACTION = "com.app.tonosdellamada.Audio39015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String DYNAMIC_PLAYLIST_PM_PL_EXPANDED_ACTION = "com.app.tonosdellamada.Audio39015.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String DYNAMIC_PLAYLIST_PM_PL_SAVED_ACTION = "com.app.tonosdellamada.Audio39015.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String DYNAMIC_PLAYLIST_PM_ERROR_BROADCAST_ACTION = "com.app.tonosdellamada.Audio39015.PlaylistManager.broadcast.ERROR";

	private static final String DYNAMIC_PLAYLIST_PM_FILENAME_EXTRA = "com.app.tonosdellamada.PlaylistManager.extra.FILENAME";
	private static final String DYNAMIC_PLAYLIST_PM_STATUS_EXTRA = "com.app.tonosdellamada.PlaylistManager.extra.STATUS";
	private static final String DYNAMIC_PLAYLIST_PM_PL_ID_EXTRA = "com.app.tonosdellamada.PlaylistManager.extra.PLAYLIST_ID";
	private static final String DYNAMIC_PLAYLIST_PM_OLD_PL_MILLISECS_EXPIRE_EXTRA = "com.app.tonosdellamada.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String DYNAMIC_PLAYLIST_PM_FILES_RES_ID_EXTRA = "com.app.tonosdellamada.PlaylistManager.extra.FILES_RES_ID";
	private static final String DYNAMIC_PLAYLIST_PM_TITLES_RES_ID_EXTRA = "com.app.tonosdellamada.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DYNAMIC_PLAYLIST_PM_DESCS_RES_ID_EXTRA = "com.app.tonosdellamada.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String DYNAMIC_PLAYLIST_PM_TYPES_RES_ID_EXTRA = "com.app.tonosdellamada.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String DYNAMIC_PLAYLIST_PM_SAVE_AFTER_EXPANDING_EXTRA = "com.app.tonosdellamada.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default maximum playlist age for loading: 86,400,000 ms, which is 24 hours.
	 */
	private static final long DYNAMIC_PLAYLIST_PM_DEFAULT_OLD_PL_MILLISECS_EXPIRE = 86400000L;
	private static final int DYNAMIC_PLAYLIST_PM_DEFAULT_FILES_RES_ID = 0;
	private static final int DYNAMIC_PLAYLIST_PM_DEFAULT_TITLES_RES_ID = 0;
	private static final int DYNAMIC_PLAYLIST_PM_DEFAULT_DESCS_RES_ID = 0;
	private static final int DYNAMIC_PLAYLIST_PM_DEFAULT_TYPES_RES_ID = 0;

	/**
	 * Static so it outlives each service instance; it is replaced only by a successful load, a
	 * successful expand or setCurrentPlaylist, and a save request writes whatever it holds.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * In-memory copy of the persisted status; sendErrorBroadcast and the not-loaded broadcast copy
	 * it, so it must be set before either is sent.
	 */
	private volatile ErrorType status = ErrorType.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Each load or save replaces this, and each expand replaces the expander below; onStartCommand
	 * and onDestroy read them to cancel work still in progress.
	 */
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistExpander playlistExpander;
		
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when it loaded without error and is fresh. Otherwise it returns
	 * null and leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long oldPlaylistMillisecsExpire)
	{
		Playlist playlist = null;
		
		playlistStore = new PlaylistStore();
		if (playlistStore != null)
		{
			try 
			{
				// The time is taken before the load, so the age measured below does not include
				// the load itself.
				long playlistCurrentMillisecs = System.currentTimeMillis();
				
				playlistStore.load(this, filename); // Loads playlist if exists
				// On cancel the status stays LOADING and the method returns null; the caller
				// tells it apart through the store's own flags.
				if (!playlistStore.isCancelled()) // Not cancelled
				{
					if (!playlistStore.isFailed()) // No load error
					{		
						// Playlist is loaded: check its age
						long playlistOldMillisecsExpired = 
							playlistCurrentMillisecs - playlistStore.lastModified;

						// An expiry of zero or less turns the age check off. A negative age
						// (lastModified later than now) also counts as stale. Example with the
						// default 86,400,000: a file modified 90,000,000 ms ago gives an age above
						// the limit, so it is STALE and the method returns null.
						if ((oldPlaylistMillisecsExpire > 0) && ((playlistOldMillisecsExpired < 0) 
								|| (playlistOldMillisecsExpired > oldPlaylistMillisecsExpire)))
						{
							// Outdated playlist
							setStatus(ErrorType.STALE);
						}
						else // LOADED PLAYLIST: Ready to show and not outdated
						{ 
							playlist = playlistStore.read(this);
							
							setStatus(ErrorType.FRESH);
						}
					}
					else // Not a playlist file
					{
						setStatus(ErrorType.ERROR_LOADING);
					}
				}
			} 
			catch (FileNotFoundException e) 
			{
				setStatus(ErrorType.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				
				setStatus(ErrorType.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Falls back to UNKNOWN when the preferences are missing or no status has been stored yet.
	 */
	static ErrorType readStatus (ContextWrapper context)
	{
		ErrorType status = ErrorType.UNKNOWN;

		SharedPreferences appPrefs = context.getSharedPreferences(DYNAMIC_PLAYLIST_PM_PREFS_KEY, MODE_PRIVATE);
		if ((appPrefs != null) && appPrefs.contains(STATUS_PREF_KEY))
			status = ErrorType.valueOf(appPrefs.getString(STATUS_PREF_KEY, ErrorType.UNKNOWN.name()));
		
		return status;
	}

	static void setCurrentPlaylist (Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
	 * storage. A successful write sends the saved broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{		
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(ErrorType.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
		else
		{			
			setStatus(ErrorType.SAVING);
			
			playlistStore = new PlaylistStore(playlist);
			if (playlistStore != null)
			{
				try 
				{
					playlistStore.save(this, filename);
					
					setStatus(ErrorType.SAVED);

					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(DYNAMIC_PLAYLIST_PM_PL_SAVED_ACTION);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(DYNAMIC_PLAYLIST_PM_FILENAME_EXTRA, filename);
					sendBroadcast(playlistSavedIntent);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();

					setStatus(ErrorType.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}				
			}
		}
	}
	
	/**
	 * Uses commit rather than apply, so the status is written before this returns and readStatus
	 * sees it at once.
	 */
	private void setStatus(ErrorType newStatus)
	{	
		status = newStatus;
		
		SharedPreferences appPrefs = getSharedPreferences(DYNAMIC_PLAYLIST_PM_PREFS_KEY, MODE_PRIVATE);
		if (appPrefs != null)
		{
			SharedPreferences.Editor prefsEditor = appPrefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(STATUS_PREF_KEY, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Only the status is always included; filename and playlist id are added only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId)
	{	    	
		Intent errorBroadcastIntent;
		
		errorBroadcastIntent = new Intent();
    	errorBroadcastIntent.setAction(DYNAMIC_PLAYLIST_PM_ERROR_BROADCAST_ACTION);
    	errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	errorBroadcastIntent.putExtra(DYNAMIC_PLAYLIST_PM_STATUS_EXTRA, status.name());
    	if (filename != null)
    		errorBroadcastIntent.putExtra(DYNAMIC_PLAYLIST_PM_FILENAME_EXTRA, filename);
    	if (playlistId != null)
    		errorBroadcastIntent.putExtra(DYNAMIC_PLAYLIST_PM_PL_ID_EXTRA, playlistId);
    	sendBroadcast(errorBroadcastIntent);
	}
	
	public Audio39015_PlaylistManager() 
	{
		// IntentService uses this name for its worker thread.
		super("Audio39015_PlaylistManager");
	}

	static boolean isExpanding (ContextWrapper context)
	{
		return (readStatus(context) == ErrorType.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding (ContextWrapper context)
	{
		ErrorType status = readStatus(context);
		return (status == ErrorType.LOADING
				|| (status == ErrorType.EXPANDING));
	}
	
	static boolean isSavingOrExpanding (ContextWrapper context)
	{	
		ErrorType status = readStatus(context);
		return (status == ErrorType.SAVING
				|| (status == ErrorType.EXPANDING));
	}
    
	@Override
	public void onCreate() 
	{
		
		super.onCreate();
	}

	@Override
	public void onDestroy() 
	{
        // While status is SAVING the store is left alone, so a save underway is not marked
        // cancelled when the service is destroyed.
        if (status != ErrorType.SAVING)
        {
			if ((playlistStore != null)
					&& (playlistStore.isPending() || playlistStore.isRunning()))
	        {
				playlistStore.state = TaskState.CANCELLED;
	        }
        }
		
        if ((playlistExpander != null)
        		&& (playlistExpander.isPending() || playlistExpander.isRunning()))
        {	
        	playlistExpander.cancel();        	
        }
        
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{	
		if (intent != null)
		{
			String action = intent.getAction();

			if (PLAYLIST_LOAD_ACTION.equals(action)) 
			{
            	// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
            	// load.
            	setStatus(ErrorType.LOADING);
            	
				String filename = intent.getStringExtra(DYNAMIC_PLAYLIST_PM_FILENAME_EXTRA); 
				long oldPlaylistMillisecsExpire = intent.getLongExtra(DYNAMIC_PLAYLIST_PM_OLD_PL_MILLISECS_EXPIRE_EXTRA, DYNAMIC_PLAYLIST_PM_DEFAULT_OLD_PL_MILLISECS_EXPIRE);

				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(ErrorType.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, oldPlaylistMillisecsExpire);
					
					// Any of the three cancel signals wins over the load result, even when a
					// playlist was read.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) 
							|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(ErrorType.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(DYNAMIC_PLAYLIST_PM_PL_LOADED_ACTION);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            	// The static field is set before the broadcast goes out, so
				            	// receivers that call getCurrentPlaylist get the new playlist.
				            	currentPlaylist = playlist;
								playlistLoadedIntent.putExtra(DYNAMIC_PLAYLIST_PM_FILENAME_EXTRA, filename);
								sendBroadcast(playlistLoadedIntent);
							}
						}
						else
						{
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(DYNAMIC_PLAYLIST_PM_PL_NOT_LOADED_ACTION);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status holds the reason loadPlaylist left, so receivers can
							// tell STALE from NOT_FOUND or ERROR_LOADING.
							playlistNotLoadedIntent.putExtra(DYNAMIC_PLAYLIST_PM_STATUS_EXTRA, status.name());
							playlistNotLoadedIntent.putExtra(DYNAMIC_PLAYLIST_PM_FILENAME_EXTRA, filename);
							sendBroadcast(playlistNotLoadedIntent);
						}
					}
				}
			} 
			else if (PLAYLIST_EXPAND_ACTION.equals(action)) 
			{
            	setStatus(ErrorType.EXPANDING);

				// This local variable hides the static field of the same name, which is why the
				// field is later assigned through the class name.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					String playlistId = currentPlaylist.getId();
					int filesResId, titlesResId, descriptionsResId, trackTypesResId;
					String filename;
					
					// Any resource id missing from the intent defaults to 0.
					filesResId = intent.getIntExtra(DYNAMIC_PLAYLIST_PM_FILES_RES_ID_EXTRA, DYNAMIC_PLAYLIST_PM_DEFAULT_FILES_RES_ID);
					titlesResId = intent.getIntExtra(DYNAMIC_PLAYLIST_PM_TITLES_RES_ID_EXTRA, DYNAMIC_PLAYLIST_PM_DEFAULT_TITLES_RES_ID);
					descriptionsResId = intent.getIntExtra(DYNAMIC_PLAYLIST_PM_DESCS_RES_ID_EXTRA, DYNAMIC_PLAYLIST_PM_DEFAULT_DESCS_RES_ID);
					trackTypesResId = intent.getIntExtra(DYNAMIC_PLAYLIST_PM_TYPES_RES_ID_EXTRA, DYNAMIC_PLAYLIST_PM_DEFAULT_TYPES_RES_ID);				
					
					filename = intent.getStringExtra(DYNAMIC_PLAYLIST_PM_FILENAME_EXTRA); 
					
					boolean saveAfterExpanding = false;
					// A null filename passes this test; if the save flag is also set, savePlaylist
					// then reports ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(DYNAMIC_PLAYLIST_PM_SAVE_AFTER_EXPANDING_EXTRA, false);

					Playlist playlist = null;

					if (cancelled)
					{
						setStatus(ErrorType.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, currentPlaylist.getId());
					}
					else
					{
						Resources res = getResources();
						if (res != null)
						{
							
							playlistExpander = new PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getName());  
							if (playlistExpander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(trackTypesResId);
								
								// The new playlist keeps the current one's id, name, genre, owner,
								// entries and description, and takes its tracks from the four
								// resource arrays.
								playlist = playlistExpander
										.setGenre(currentPlaylist.getGenre())
										.setOwner(currentPlaylist.getOwner())
										.setEntries(currentPlaylist.getEntries())
										.setDescription(currentPlaylist.getDescription())
										.setTracks(files, titles, descs, types)
										.build();
							}
						}
					}

					// A cancel that reached the expander during build is reported here rather than
					// as an expand error.
					if ((playlistExpander != null)
							&& (playlistExpander.isCancelled()))
					{
						setStatus(ErrorType.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else if (cancelled && (playlistExpander == null))
					{
						// A cancel that came before any expander was made is reported above.
					}
					else if (playlist == null)
					{
						setStatus(ErrorType.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else
					{
						setStatus(ErrorType.EXPANDED);

						if (playlist != null)
						{
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(DYNAMIC_PLAYLIST_PM_PL_EXPANDED_ACTION);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            	// Assigned through the class name because the local currentPlaylist
			            	// hides the static field.
			            	Audio39015_PlaylistManager.currentPlaylist = playlist;
			            	playlistExpandedIntent.putExtra(DYNAMIC_PLAYLIST_PM_PL_ID_EXTRA, playlist.getId());
							sendBroadcast(playlistExpandedIntent);
						}

						// Saving happens only after EXPANDED is stored and the expanded broadcast
						// has been sent, and it saves the new playlist.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(ErrorType.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} 
			else if (PLAYLIST_SAVE_ACTION.equals(action)) 
			{
            	// Saves whatever the static current playlist holds; if it is null, savePlaylist
            	// changes this status to ERROR_SAVING.
            	setStatus(ErrorType.SAVING);

				String filename = intent.getStringExtra(DYNAMIC_PLAYLIST_PM_FILENAME_EXTRA);

            	savePlaylist(currentPlaylist, filename);
			} 
			else if (PLAYLIST_CANCEL_ACTION.equals(action)) 
			{
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread, so a cancel can reach a store or expander while onHandleIntent is
	 * still running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if ((intent != null)
				&& (PLAYLIST_CANCEL_ACTION.equals(intent.getAction())))
		{
			cancelled = true;

			if (playlistStore != null)
			{
				playlistStore.state = TaskState.CANCELLED;
			}

			if ((playlistExpander != null))
			{
				playlistExpander.cancel();
			}
			
			// Stopping the service also runs onDestroy, which cancels any expander still pending
			// or running.
			stopSelf();
		}
		
		// The cancel intent is still passed on and queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId); 
	}
}
