package com.app.tonosdellamada;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.IOException;

/*
 * Activity for showing the track list of the Audio39014 playlist and
 * letting the user select what track to play.
 */
public class Audio39014 extends SherlockListActivity implements View.OnClickListener {
	static boolean debugLifecycle = true;
	private static ThemeHelper themeHelper = new ThemeHelper();
	
    // The following constants define which dialog to show from onCreateDialog().
    
    private static final int DIALOG_ABOUT = 0;
    /**
     * Dialog ids passed to showDialog(); onCreateDialog() and onPrepareDialog() switch on the same
     * values, so changing one means changing both.
     */
    private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    // Name of the file the playlist is saved to.
    
    private static final String DEFAULT_PLAYLIST_FILE = "Audio39014_playlist.json";
    
    // This is the theme id.

    int themeIndex = -1;
    
	// This is the player stream type, read from the preferences.
    
    private StreamingMode playerType = StreamingMode.STREAM;

	// The service that provides playback for this activity.
	
	AudioService audioService;

	// Audio cache service for saved files.
	
	AudioCacheService audioCacheService;

    // Broadcast receivers.
    
    private Audio39014_AudioServiceReceiver audioServiceReceiver;
    private Audio39014_SetRingtoneReceiver setRingtoneReceiver;
	private Audio39014_PlaylistManagerReceiver playlistManagerReceiver;

	private TextView titleView;      // Track title text view

    // Set while the player service is bound and while binding is in progress.
    
    boolean serviceBound = false;
    /**
     * True from bindService() until onStop() unbinds. onStart() checks it together with
     * serviceBound so a second start does not bind again.
     */
    private boolean serviceBinding = false;

    // These flags control which features are offered to the user.
    
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Main and toast message handlers.
    
	private final Handler handler = new Handler();
    private Toast toast = null;

    // State kept across configuration changes and restarts.
    
	boolean pendingRestore;
    /**
     * Set in onRetainNonConfigurationInstance() and cleared at the end of onPause(). onDestroy()
     * and onUserLeaveHint() read it to skip the stop-on-exit stop.
     */
    private boolean configChanging;
    /**
     * Display rotation read in onCreate(). It stays -1 if no display was available, and then
     * onPause() never finds a match and never stops playback.
     */
    private int startRotation = -1;
    /**
     * Whether onCreateOptionsMenu() keeps the refresh item. Only an expandable playlist needs it.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * Records a refresh request made before the menu item existed, so onCreateOptionsMenu() can
     * show the progress view later.
     */
    private boolean showProgress;
    /**
     * Written in onSaveInstanceState() and onRestoreInstanceState(). onResume() applies it once
     * and then clears it.
     */
    private Parcelable listState;
    
    // This menu item is used by the expand playlist task.
    
    private MenuItem refreshMenuItem;

	boolean blinkVisible = false;

    // Connection to the player service.

    private ServiceConnection playerConnection = new PlayerServiceConnection(this);
    
    private ServiceConnection soundboardConnection = new SoundboardServiceConnection(this);
    
    // This object provides viewing and editing of the playlist this
    // activity is showing and playing from.
    
    Playlist playlist;
    /**
     * Added to list positions to get playlist indexes in the click and context menu handlers.
     */
    private int listOffset;
    private String statusText;
    
    TextView currentTimeView;
    SeekBar seekBar;
    private ImageView backgroundImage;
    private TrackLoadTask loadTask;
    
    AudioCacheStore pendingAction;

    private CallbackProxy blinkCallback = new CallbackProxy(new ItemLoaderCallback(this));
    
	// Getting metadata about a pending track

	AudioItem trackInfoItem;
	private View trackInfoView;
	PendingLoadTask trackInfoTask;

	// Track info fields.
	
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    String trackInfoDescription;
    boolean mediaFlag;
    boolean showingTrackInfo;

    // Update position and time display views when playback has started.
    
    Runnable positionUpdater = new PositionUpdater(this);

    /*
     * Return a "listening to" label for the item, made of its title,
     * its details and optionally its address.
     */
    
    private String formatTrackLabel(AudioItem item) {
    	// Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". Only album "B"
    	// gives "Song (B)". Metadata is shown only when the title is non-empty. Without a title,
    	// the address is used alone.
    	String playingLabel = "";
    	if (item != null) {
    		String title = item.getTitle();
    		if (title != null && title.length() > 0) {
    			String artist  = item.getArtist();
    			String album   = item.getAlbum();
    			String year    = item.getYear();
        		boolean may_have_artist = artist != null && artist.length() > 0;
        		boolean may_have_album  = album != null && album.length() > 0;
        		boolean may_have_year   = year != null && year.length() > 0;
            		
        		playingLabel = title;
        		if (may_have_artist || may_have_album || may_have_year) {

        			playingLabel += " (";

        			if (may_have_artist) {

        				playingLabel += artist;
        				if (may_have_album) {
        					playingLabel += ", " + album;
        				}
        				if (may_have_year) {
        					playingLabel += ", " + year;
        				}
        			}
        			else if (may_have_album) {

        				playingLabel += album;
        				if (may_have_year) {
        					playingLabel += ", " + year;
        				}
        			}
        			else if (may_have_year) {
        				playingLabel += year;
        			}

        			playingLabel += ")";
        		}
        		// The address is appended after a space only for items that ask for it.
        		if (item.shareWithUri()) {
        			if (playingLabel.length() > 0)
        				playingLabel += " ";
        			playingLabel += item.getUri();
        		}
    		}
    		else {
    			String label = item.getUri();
            	if (label != null && label.length() > 0)
            		playingLabel = item.getUri();
    		}
    	}
    	
		// Return the formatted string.
		
    	playingLabel = getString(R.string.listening_to, playingLabel);
		// The result is always wrapped in listening_to, even when the label is empty or the item
		// is null.
		return playingLabel;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, telephony for ringtones. The first failure shows its toast. ringtoneType must be one
     * of the three RingtoneManager types, because getRingtoneTypeName() throws for any other
     * value.
     */
    private void setRingtone(int position, int ringtoneType) {
    	if ("mounted".equals(Environment.getExternalStorageState())) {
    		if (playlist != null) {
    			// An out-of-range position is treated like a missing item and ends in the "could
    			// not get selected item" toast.
    			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    			if (item != null) {
    				if (item.getTrackType().isLiveStream()) {
    					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    				}
    				else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
    					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    				}
    				else {
    					// Let the service set the item as ringtone.

    					Intent intent = new Intent(this, SetRingtoneService.class);
    					// These extra keys are read by SetRingtoneService. It reports back through
    					// the broadcasts that SetRingtoneReceiver listens for.
    					intent.putExtra("com.app.tonosdellamada.SetRingtoneService.AUDIO_ITEM", item);
    					intent.putExtra("com.app.tonosdellamada.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
    					intent.putExtra("com.app.tonosdellamada.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    					startService(intent);
    				}
    			}
    			else {
    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			}
    		}
    		else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	}
    	else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    	}
    }

	/**
	 * Asks the playlist manager to load the saved playlist file. onCreate() and onRestart() pass
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day. onCreate() passes 0 when track info
	 * was showing or being fetched.
	 */
	private void schedulePlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.app.tonosdellamada.Audio39014.PlaylistManager.action.LOAD", null, this, Audio39014_PlaylistManager.class);
		intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILE);
		intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. Each call also
     * restores the scroll position saved by saveListPosition(), which defaults to row 0 at offset
     * 0.
     */
    void updateListView(ListView list) {
    	
    	// Update the list view.

    	if (list != null) {

    		if (getListAdapter() == null) {
    			setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio39014));
    		}
    		else {
    			PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
    			if (adapter != null)
    				adapter.setPlaylist(playlist);
    		}
    		
        	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        	if (prefs != null) {
        		int index = prefs.getInt("listIndex", 0);
        		int top   = prefs.getInt("listTop", 0);
    			// Uses getListView() rather than the list argument, which is only tested for null.
    			getListView().setSelectionFromTop(index, top);
        	}

    		// Runs only while pendingRestore is set, and clears it below so the restore happens
    		// once.
    		if (pendingRestore && playlist != null && audioService != null) {

    			// There is a playlist and there is a saved service
    			// state that needs to be restored.
    			
    			boolean isActive = playlist.matches(audioService.getPlaylist());
    			// Playback resumes at track 0 when the service has a pending resume. It also
    			// resumes when the service has a pending restore and is not already on this
    			// playlist.
    			boolean doResume = audioService.isIdle() || (audioService.isPlaying() && !isActive);
    			if (doResume) {
    				playTrack(0);
    			}
    			pendingRestore = false;
    		}
    	}
    }

    /**
     * Applies the mode to the service and the playlist and persists it for getRepeatMode(). A null
     * or empty message means no toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null)
        	audioService.setRepeatMode(mode);
        if (playlist != null)
        	playlist.setRepeatMode(mode);
        
		SharedPreferences prefs = getSharedPreferences("com.app.tonosdellamada.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name. getRepeatMode() parses it with valueOf(), so renaming a
				// RepeatMode constant makes old saved values throw.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// If a message should be shown, show it as a toast.
		
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {

				// A single toast is reused, so quick taps replace its text instead of queueing
				// several toasts.
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
    }
    
    /**
     * statusText is kept for onSaveInstanceState(). The view is looked up again whenever titleView
     * was nulled, as playTrack() and onStop() do.
     */
    void setTrackTitle(String title) {
    	statusText = title;
    	if (titleView == null)
    		titleView = (TextView) findViewById(R.id.track_title);
    	if (titleView != null) {
    		titleView.setText(title);
    	}
    }
    
    /**
     * location is used both as a playlist index and as an adapter position, so both must line up.
     * Requires a list adapter. Without a bound service, only the playlist selection changes and
     * nothing plays.
     */
    final void playTrack(int location) {
    	
    	// Prepare to play the track at the location specified. This
    	// is started by a list or context menu 

    	// Tell the playlist what track is selected.
    	
    	if (playlist != null)
    		playlist.setCurrentIndex(location);
    	
		// Get the audio item.
		
		AudioItem item = (AudioItem)getListAdapter().getItem(location);
		if (item != null) {

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				
				audioService.refresh();
				audioService.setAutoplay(false);
				
				final Intent intent = new Intent(audioService.getPlayAction(), null, Audio39014.this, audioService.getClass());
				intent.putExtra("com.app.tonosdellamada.extra.TRACK_INDEX", location);

				startService(intent);
				// Forces setTrackTitle() to find the title view again.
				titleView = null;

				// Binding only starts when the service is not already bound.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
    }
    
    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
    	String result = null;
    	switch (ringtoneType) {
    	case RingtoneManager.TYPE_RINGTONE:
    		result = getString(R.string.ringtone);
    		break;
    		
    	case RingtoneManager.TYPE_NOTIFICATION:
    		result = getString(R.string.notification_sound);
    		break;
    		
    	case RingtoneManager.TYPE_ALARM:
    		result = getString(R.string.alarm_sound);
    		break;

    	default:
    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	return result;
    }
    
	/**
	 * The manager expands in the background and answers with PLAYLIST_EXPANDED or ERROR. The
	 * refresh indicator stays on until one of those arrives.
	 */
	final void expandPlaylist() {

		// Spawn a background task to expand the playlist. The expand
		// runs in a service and sends a broadcast with the results
		// of the operation.
		
		Intent intent = new Intent("com.app.tonosdellamada.Audio39014.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio39014_PlaylistManager.class);
		// Uses the same name as the playlist built in onCreate().
		Playlist tempList = new PlaylistExpander(this)
		.setName("Audio39014/playlist_340641_365353_39014")
		.setTrigger(PlaylistTrigger.MANUAL)
		.setShuffleMode(getShuffleMode())
		.setRepeatMode(getRepeatMode())
		.setOwnerClass(getClass().getName())
		.build();

		if (tempList != null) {
			// The manager takes the playlist from this static field, so it must be set before
			// startService().
			Audio39014_PlaylistManager.setCurrentPlaylist(tempList);

			intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39014_track_files);
			intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39014_track_titles);
			intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39014_track_descriptions);
			intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39014_track_types);
			intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILE);
			intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			showRefreshing();
		}
		else {
			// When no playlist could be built, the list is redrawn with the current playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

			// Update the list view.

			updateListView(getListView());
		}
	}
	
	/**
	 * Reads the mode saved by setRepeatMode() and defaults to OFF when nothing is saved. The
	 * playlist, the service and then OFF are used only if no preferences are returned.
	 */
	final RepeatMode getRepeatMode() {

		// Get the current repeat mode from the shared preferences.
		
		RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.app.tonosdellamada.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
        	String value = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
        	// Throws IllegalArgumentException if the stored text is not a RepeatMode name.
        	mode = RepeatMode.valueOf(value);
        }

		// Make sure we do have a repeat mode,
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Always returns SEQUENTIAL.
	 */
	final ShuffleMode getShuffleMode() {

		// This activity always plays the tracks in sequence.

        ShuffleMode mode = ShuffleMode.SEQUENTIAL;
        
        // Make sure we do have a shuffle mode,
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getShuffleMode();
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		
        return mode;
	}

    /**
     * Stores the first visible row and its pixel offset in the activity's private preferences,
     * which updateListView() reads. The offset can be negative. For example, row 12 at -30 is
     * restored with setSelectionFromTop(12, -30).
     */
    private void saveListPosition() {
    	
    	// Get list index and offset of the top item.
    	
    	int listIndex = getListView().getFirstVisiblePosition();
    	View topView = getListView().getChildAt(0);
    	// Uses 0 when the list has no child views yet.
    	int listTop = (topView == null) ? 0 : topView.getTop();
    	
    	// Save the values to shared prefs.
    	
    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    	if (prefs != null) {
        	SharedPreferences.Editor edit = prefs.edit();
        	if (edit != null) {
        		
        		edit.putInt("listIndex", listIndex);
        		edit.putInt("listTop", listTop);
        		edit.commit();
        	}
    	}
    }
	
	/*
	 * Return a Boolean indicating whether the current playlist
	 * is playing.
	 */
	
	final boolean isPlaylistPlaying() {
		// False whenever either the service or the playlist is missing.
		return audioService != null && playlist != null ? playlist.matches(audioService.getPlaylist()) : false;
	}
	
	/*
	 * Return a Boolean indicating whether the device has any
	 * telephony capability. This is used to avoid showing
	 * ring tone in the context menu when running on a device
	 * that has no telephony, like for example a tablet that
	 * has wifi only.
	 */
	
	private boolean hasTelephony() {
    	TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	// Treats a missing telephony service as having telephony, so the ringtone option stays
    	// offered.
    	return tm != null ? tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
	}
	
	/**
	 * Shared text comes from, in order: the service's now-playing text plus address, then the
	 * playlist's current item, then the action bar title.
	 */
	private Intent createShareIntent() {
		
		// Create the text string for the action.
		
		String playingLabel = "";

		if (audioService != null && audioService.hasNowPlaying()) {
			String label = audioService.getNowPlayingText();
			if (label != null && label.length() > 0) {
				// The placeholder text for "no track" is not shared.
				if (!label.equals(getString(R.string.no_track)))
					playingLabel = getString(R.string.listening_to, label);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.shareWithUri()) {
				if (playingLabel.length() > 0)
					playingLabel += " ";
				playingLabel += item.getUri();
			}
		}
		else if (playlist != null) {
			// An index of -1 means no track is selected. In that case the label stays empty and
			// the title fallback is used.
			if (playlist.getCurrentIndex() != -1)
				playingLabel = formatTrackLabel(playlist.getCurrentItem());
		}
		
		if (playingLabel.length() == 0) {
			playingLabel = getString(R.string.listening_to, ActionBarHelper.getTitleText(this, themeIndex));
		}
		
		// Create a share intent.

		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, playingLabel);
		return intent;
	}
	
    /**
     * If the refresh item does not exist yet, the request is kept in showProgress and
     * onCreateOptionsMenu() applies it.
     */
    private void showRefreshing() {
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		showProgress = false;
    	}
    	else {
    		showProgress = true;
    	}
	}
	
	/**
	 * Clears both the progress view and any pending request.
	 */
	final void hideRefreshing() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		showProgress = false;
	}
	
	final void savePlaylist() {

		// Save the playlist. This starts a background service that
		// writes the playlist to a file.
		
		Intent intent = new Intent("com.app.tonosdellamada.Audio39014.PlaylistManager.action.SAVE", null, this, Audio39014_PlaylistManager.class);
		intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILE);
		
		// The service takes the playlist from a static field.
		
		Audio39014_PlaylistManager.setCurrentPlaylist(playlist);
		// The manager reports the result with the PLAYLIST_SAVED or ERROR broadcast.
		startService(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		
		// Let the default back button behavior handle this.
		
		super.onBackPressed();
	}

    /**
     * Play, pause and stop need a bound service and otherwise do nothing. Previous and next only
     * move the local selection when the service is not playing this playlist.
     */
    @Override
    public void onClick(View view) {
    	
    	// React to clicks on the miniplayer.
    	
    	if (view != null) {
    		final int id = view.getId();

    		if (id == R.id.play) {

    			// Start playing.
        		
        		if (audioService != null) {

        			// First, set the playlist from the activity.
        			
        			audioService.setPlaylist(playlist);
        			audioService.refresh();

        			// The playlist index is transferred with the request.

        			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        			// Falls back to track 0 when there is no playlist.
        			intent.putExtra("com.app.tonosdellamada.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        			// The same player type value that onStart() binds with.
        			intent.putExtra("com.app.tonosdellamada.extra.PLAYER_TYPE", 1);
        					
        			startService(intent);
        		}
        	}
    		else if (id == R.id.pause) {
    			if (audioService != null) {
            		startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            	}
        	}
    		else if (id == R.id.stop) {
    			if (audioService != null) {
            		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            	}
    		}
    		else if (id == R.id.prev) {

        		// isPlaylistPlaying() is true only with a bound service, so audioService is
        		// non-null in this branch.
        		if (isPlaylistPlaying()) {
        			startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        		}
        		else if (playlist != null) {
                	playlist.previous();
                	BaseAdapter adapter = (BaseAdapter)getListAdapter();
                	if (adapter != null)
                		adapter.notifyDataSetChanged();
        		}
        		else {
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
        	}
    		else if (id == R.id.next) {
        		if (isPlaylistPlaying()) {
        			startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        		}
        		else if (playlist != null) {
        			playlist.next(AdvanceMode.MANUAL);
                	BaseAdapter adapter = (BaseAdapter)getListAdapter();
                	if (adapter != null)
                		adapter.notifyDataSetChanged();
        		}
        		else {
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
    		}
    		else if (id == R.id.indicator_shuffle_box) {
    			// Shuffle is not applied: the mode stays as it is.
    		}
    		else if (id == R.id.indicator_repeat_box) {
    			// Each tap cycles the mode: OFF, then ONE_TRACK, then ALL_TRACKS, then back to
    			// OFF.
    			RepeatMode mode = getRepeatMode();
    			switch (mode) {
    			case OFF:
    				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
    				break;
    				
    			case ONE_TRACK:
    				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
    				break;
    				
    			case ALL_TRACKS:
    				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
    				break;

    			default:
    				break;
    			}
    		}
    	}
    }

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item id holds the list position added in onCreateContextMenu(), and the group id
		// selects the action. An id of -1 goes straight to the superclass.
		int location = item.getItemId();
		boolean result = location != -1;
		if (result) {
			// Converts the list position into a playlist index.
			location += listOffset;
			switch (item.getGroupId()) {
			case Menu.FIRST+0:
				if (ringtoneEnabled)
					setRingtone(location, RingtoneManager.TYPE_RINGTONE);
	    		break;
	    		
	    	case Menu.FIRST+1:
	    		if (notificationEnabled)
					setRingtone(location, RingtoneManager.TYPE_NOTIFICATION);
	    		break;
	    		
	    	case Menu.FIRST+2:
	    		if (alarmEnabled)
					setRingtone(location, RingtoneManager.TYPE_ALARM);
	    		break;
	    		
	    	case Menu.FIRST+3:
	    		if (shareEnabled) {
	        		Intent intent = null;
	        		if (playlist != null) {
	        			AudioItem audioItem = playlist.getItem(location);
	        			if (audioItem != null) {
    	        			
        	    			// Create the text string for the action.
        	    			
        		    		String quotedText = formatTrackLabel(audioItem);
        		            if (quotedText.length() == 0) {
    		    				// Use the action bar title as shared text.
    		    				quotedText = getString(R.string.listening_to, ActionBarHelper.getTitleText(this, themeIndex));
        		        	}

        		            // Share some quoted text.

        		            intent = new Intent(Intent.ACTION_SEND);
        		            intent.setType("text/plain");

        		            // Add the quoted text to it.

        		            intent.putExtra(Intent.EXTRA_TEXT, quotedText);
	        			}
	        			else {
		    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        			}
	        		}
	        		else {
	    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
	        		
	        		// Start the share activity.

	        		if (intent != null)
	        			startActivity(intent);
	    		}
	    		break;
	    		
	    	// Only stores the track and opens the progress dialog. onPrepareDialog() starts the
	    	// fetch.
	    	case Menu.FIRST+5:  // Track info
	    	{
	    		if (playlist != null) {
	    			AudioItem track = playlist.getItem(location);
		    		if (track != null) {
    	   		 		track.getTrackType().isLiveStream();

	    	    		trackInfoItem = track;
	    	    		showDialog(DIALOG_GETTING_TRACK_INFO);
		    		}
	    		}
	    		break;
	    	}

	    	// Download with autoplay. A bound cache service is called directly. Otherwise the same
	    	// request goes through an intent with AUTOPLAY true.
	    	case Menu.FIRST+10:
	    		if (playlist != null) {
	    			AudioItem track = playlist.getItem(location);
		    		if (track != null && track.isDownloadable() && !track.getTrackType().isLiveStream()) {
						if (audioCacheService != null)
							audioCacheService.download(track.getUri(), false, true);
						else {
							Intent intent = new Intent("com.app.tonosdellamada.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.app.tonosdellamada.extra.FROM_URI", track.getUri());
							intent.putExtra("com.app.tonosdellamada.extra.AUTOPLAY", true);
							startService(intent);
						}
		    		}
	    		}
	    		break;

	    	// Same as the download above, but without autoplay in both routes.
	    	case Menu.FIRST+11:
	    		if (playlist != null) {
	    			AudioItem track = playlist.getItem(location);
		    		if (track != null && track.isDownloadable() && !track.getTrackType().isLiveStream()) {
						if (audioCacheService != null)
							audioCacheService.download(track.getUri(), false, false);
						else {
							Intent intent = new Intent("com.app.tonosdellamada.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.app.tonosdellamada.extra.FROM_URI", track.getUri());
							intent.putExtra("com.app.tonosdellamada.extra.AUTOPLAY", false);
							startService(intent);
						}
		    		}
	    		}
	    		break;

	    	// Cancelling needs the bound cache service. Without it, nothing happens.
	    	case Menu.FIRST+12:
	    		if (playlist != null && audioCacheService != null) {
	    			AudioItem track = playlist.getItem(location);
		    		if (track != null) {
						audioCacheService.cancelDownload(track.getUri());
		    		}
	    		}
	    		break;

	    	case Menu.FIRST+13:
	    		playTrack(location);
	    		break;

	    	case Menu.FIRST+14:

	    		// Play from here
	    		
	    		playTrack(location);
	    		break;
	    		
	    	// Pause and stop act only on the current track of the playlist the service is playing.
	    	case Menu.FIRST+15: // Pause
	    		if (audioService != null && playlist != null
	    				&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(location)) {
	    			audioService.refresh();
	    			audioService.setAutoplay(false);
	    			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	    		}
	    		break;
	    		
	    	case Menu.FIRST+16: // Stop
	    		if (audioService != null && playlist != null
	    				&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(location)) {
	    			audioService.refresh();
	    			audioService.setAutoplay(false);
	    			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	    		}
	    		break;

	    	// The current track is rewound in the service. In every case, the cached position of
	    	// the track is reset to 0 when a cache service is bound.
	    	case Menu.FIRST+17: // Rewind
	    	{
	    		if (audioService != null && playlist != null) {
	    			boolean changed;

	    			// If the location is the current track, rewind it in the
	    			// service as well as in the cache.

	    			if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(location)) {
	    				audioService.refresh();
	    				audioService.setAutoplay(false);
	    				audioService.clearCurrent();
	    				
	    		   		if (audioCacheService != null) {
	    		   			audioCacheService.setProgress(playlist.getItemKey(location), 0);
	    		   		}
	    				changed = true;
	    			}
	    			else if (audioCacheService != null) {
	    				audioCacheService.setProgress(playlist.getItemKey(location), 0);
	    				changed = true;
	    			}
	    			else {
	    				changed = false;
	    			}

	    			// Rows are redrawn only when a position was actually reset.
	    			if (changed) {
	    				BaseAdapter adapter = (BaseAdapter)getListAdapter();
	    				if (adapter != null)
	    					adapter.notifyDataSetChanged();
	    			}
	    		}
	    		break;
	    	}
	    	
	    	// Deletes the cached copy, either directly or through an intent when the cache service
	    	// is not bound.
	    	case Menu.FIRST+18:
	    		if (playlist != null) {
	    			AudioItem track = playlist.getItem(location);
		    		if (track != null) {
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(track.getUri());
						else {
							Intent intent = new Intent("com.app.tonosdellamada.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.app.tonosdellamada.extra.FROM_URI", track.getUri());
							startService(intent);
						}
		    		}
	    		}
	    		break;

	    	default:
	    		result = super.onContextItemSelected(item);
	    		break;
	    	}
		}
		else
			result = super.onContextItemSelected(item);
		return result;
	}

	/**
	 * Restores track info and playlist flags from the Bundle. It then either schedules a load of
	 * an expandable playlist, builds a fixed one from resources, or checks whether the manager is
	 * still busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// Get the theme index if it hasn't been set.

    	if (themeIndex == -1) {
    		// -1 means the theme has not been chosen yet.
    		themeIndex = ActionBarHelper.getThemeMode(this);
    	}

		// Set up the action bar with the current theme.

    	ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.configure(actionBar, false, themeHelper.getStyle(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeIndex);
		}
		
		// Get the list view.
		
		ListView listView = getListView();

		// Make sure that the list view can use a context menu.

		registerForContextMenu(listView);
		
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio39014_background_image);
		
        // Recreate track info variables from the Bundle.

        if (savedInstanceState != null) {
        	
        	// The track info dialog was showing before the
        	// configuration change happened.
        	
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

        	// Then, copy the rest of the track info variables.

        	trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
       		
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

		    // Restore title text.
		    
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            // Restore fields set when playlist was loaded.
        	
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            
        }

        // Always cleared here, so updateListView() restores playback only if something sets the
        // flag later.
        pendingRestore = false;

    	// What to show depends on whether the playlist manager already has a playlist.

        if (!Audio39014_PlaylistManager.isLoadingOrExpanding(this)) {

    		// Decided from the track type and file resources.
    		playlistExpandable = Playlist.isExpandable(
    				this,
    				R.array.Audio39014_track_types,
    				R.array.Audio39014_track_files);
        	
    		if (playlistExpandable) {

    			needRefresh = true;  // We need the refresh item.

    			// The saved playlist is loaded if it is younger than one day,
    			// or right away if track info was being shown or fetched.

				schedulePlaylistLoad(showingTrackInfo || trackInfoItem != null ? 0 : 1000 * 60 * 60 * 24);
    		}

    		// This playlist is non-expandable. Build it from the resources.

    		else {

        		// Built with the same name and modes as in expandPlaylist(), and shown right away.
        		playlist = new PlaylistExpander(this)
        		.setName("Audio39014/" + "playlist_340641_365353_39014")
        		.setTracks(this, R.array.Audio39014_track_files, R.array.Audio39014_track_titles, R.array.Audio39014_track_descriptions, R.array.Audio39014_track_types)
        		.setTrigger(PlaylistTrigger.MANUAL)
        		.setShuffleMode(getShuffleMode())
        		.setRepeatMode(getRepeatMode())
        		.setOwnerClass(getClass().getName())
        		.build();

        		// Update the list view.

        		updateListView(listView);
        	}
    	}
    	
    	else {

    		// On a fresh start, find out whether the playlist is expandable.

    		if (savedInstanceState == null) {
            	// After a restart from a Bundle, playlistExpandable and needRefresh were already
            	// restored above.
            	playlistExpandable = Playlist.isExpandable(
        				this,
        				R.array.Audio39014_track_types,
        				R.array.Audio39014_track_files);
            	needRefresh = playlistExpandable;  // We need the refresh item if expandable.
            }

        	// If the Playlist Manager is working in a background thread, start a
        	// progress indicator.

        	if (Audio39014_PlaylistManager.isExpanding(this))
        		showRefreshing();
    	}

        // Set volume controls to adjust music stream.

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		final LinearLayout root = (LinearLayout)findViewById(R.id.contentLayout);
        ActivityHooks.onCreate(this, root);

        StartupHelper.init(this);
		
		// Save the current rotation, so that a rotation can be told
		// apart from leaving the activity in onPause().
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// onPause() compares against this value to tell a rotation from leaving the activity.
		if (display != null) {
			startRotation = display.getRotation();
		}
	}
	
	/**
	 * Item ids store the raw list position, and onContextItemSelected() adds listOffset again. No
	 * items are added for an invalid index.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int location = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(location)) {
			AudioItem audioItem = playlist.getItem(location);
			if (audioItem != null)
				menu.setHeaderTitle(audioItem.getTitle());
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
	    
	    	// The ringtone entry is hidden on devices without telephony, matching the check in
	    	// setRingtone().
	    	if (ringtoneEnabled && hasTelephony())
	    		menu.add(Menu.FIRST+0, info.position, 0, R.string.audio_context_menu_ringtone);
	    	if (notificationEnabled)
	    		menu.add(Menu.FIRST+1, info.position, 0, R.string.audio_context_menu_notification_sound);
	    	if (alarmEnabled)
	    		menu.add(Menu.FIRST+2, info.position, 0, R.string.audio_context_menu_alarm_sound);
	    	if (shareEnabled)
	    		menu.add(Menu.FIRST+3, info.position, 0, R.string.audio_context_menu_share);
		}
    }
    
    /**
     * onCreateDialog() runs once per id, while onPrepareDialog() runs on every show. trackInfoView
     * is kept so onPrepareDialog() can fill it in.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	switch (id) {
    	case DIALOG_ABOUT:
    		dialog = AboutDialogFactory.createAboutDialog(this);
    		break;
    		
    	case DIALOG_TRACK_INFO:

    		// Inflate the Track Info custom layout.

    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

    		// Build the alert dialog.

    		dialog = new AlertDialog.Builder(this)
    		.setTitle(R.string.track_info_dialog_title)
    		.setView(trackInfoView)
    		.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
    		.setOnCancelListener(new TrackInfoDialogCancelListener(this))
    		.create();
    		break;
    	
    	case DIALOG_GETTING_TRACK_INFO: {
    		ProgressDialog progressDialog = new ProgressDialog(this);
       		progressDialog.setMessage(getString(R.string.getting_track_info));
       		progressDialog.setIndeterminate(true);
    		progressDialog.setOnCancelListener(new ProgressCancelListener(this));
    		
    		dialog = progressDialog;
    		break;
    	}
    	default:
    		dialog = super.onCreateDialog(id);
    		break;
    	}
    	return dialog;
    }
	
	/**
	 * The share intent is built when the menu is created, so it reflects the track at that moment.
	 * The soundboard items are inflated before the default items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();

		// Soundboard options.

		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// Make share menu item visible if share menu is enabled.

		if (shareMenuEnabled) {

			// Add the share action.

			MenuItem shareMenuItem = menu.findItem(R.id.share);
			// Only reached when shareMenuEnabled is set.
			if (shareMenuItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else {

			// The action share menu item shouldn't be shown. If it remains
			// in the menu, it will have its default visible attribute from
			// the declaration and show up.

			menu.removeItem(R.id.share);
		}

		// Add the rest of the menu items.
		
		menuInflater.inflate(R.menu.default_options_menu, menu);
        
        // If the refresh button should be shown, get the item here and start
        // a progress indicator if needed.

        if (needRefresh) {
			// A refresh requested before this point is applied now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showProgress) {
				showRefreshing();
			}
        }
        else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Stops playback for stop-on-exit unless the activity is being recreated for a configuration
	 * change. Then it drops the task, item, service and image references.
	 */
	@Override
	protected void onDestroy() {
        ActivityHooks.onDestroy(this);

    	// Inherited work.
    
		super.onDestroy();

	    // Handle the stop on exit setting.

    	if (audioService != null && !configChanging && audioService.stopsWithActivity()) {
    		// The stop is sent as an intent to the service, using the action name the service
    		// provides.
    		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    	}
    	
    	// Make sure to release any dangling resources.
    	
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	
    	trackInfoItem = null;
    	audioService = null;
    	
    	// Remove reference to background image.
    	
    	if (backgroundImage != null) {
    		backgroundImage.setImageDrawable(null);
    		backgroundImage.setBackgroundDrawable(null);
    		backgroundImage = null;
    	}
	}
	
	/**
	 * Plays the tapped row. Locations below 0 are ignored.
	 */
	@Override
	protected void onListItemClick(ListView listView, android.view.View view, int position, long id) {
		int location = position + listOffset;
		if (location >= 0) {

			// Negative locations are ignored.

			playTrack(location);
		}
		super.onListItemClick(listView, view, position, id);
	}
	
	/**
	 * Unhandled items return false and are passed to ActionBarHelper, then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.share: {
    		startActivity(createShareIntent());
    		break;
    	}

		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			break;
			
        case R.id.refresh: // Re-expand the playlist
        	// Saving the position first lets updateListView() restore it after the expanded
        	// playlist arrives.
        	saveListPosition();
        	expandPlaylist();
     		break;
    		
    	case R.id.shuffle_mode_on:
    	{
    		// Shuffle is not supported here.
    		result = false;
    		break;
    	}
    		
    	case R.id.shuffle_mode_off:
    	{
    		result = false;
    		break;
    	}
    		
    	case R.id.repeat_mode_off:
    		// Repeat modes are changed only while a playlist exists.
    		if (playlist != null)
    			setRepeatMode(RepeatMode.OFF, null);
    		else
        		result = false;
    		break;
    		
    	case R.id.repeat_mode_single:
    		if (playlist != null)
    			setRepeatMode(RepeatMode.ONE_TRACK, null);
    		else
        		result = false;
    		break;
    		
    	case R.id.repeat_mode_all:
    		if (playlist != null)
    			setRepeatMode(RepeatMode.ALL_TRACKS, null);
    		else
        		result = false;
    		break;
    		
		case R.id.goto_current_track:
			if (playlist != null) {
				// Selects the playing row when the service plays this playlist.
				if (isPlaylistPlaying() && playlist.getCurrentIndex() != -1) {
					getListView().setSelection(playlist.getCurrentIndex() - listOffset);
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
   		 	break;
   		 	
    	default:
    		result = false;
    		break;
    	}
    	// A true result is kept, and ActionBarHelper is not asked.
    	result = result || ActionBarHelper.handleOptionsItem(this, item);
    	if (!result)
    		result = super.onOptionsItemSelected(item);
		return result;
	}
	
	/**
	 * With stop-on-exit, playback stops only when the rotation matches the one from onCreate(), so
	 * a rotation keeps it playing. onRetainNonConfigurationInstance() runs after onStop(), so
	 * clearing configChanging at the end of this method leaves it set for onDestroy().
	 */
	@Override
	protected void onPause() {
        ActivityHooks.onPause(this);
		
		// Inherited work.
		
		super.onPause();
		
		// Handle the stop on exit setting.

		if (audioService != null && audioService.stopsWithActivity()) {
            
			// Get the display rotation and compare to the one
			// we started with. If it's different, the service
			// is kept running despite the setting for stop on exit.
			
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
            	int rotation = display.getRotation();
            	if (startRotation == rotation) {
            		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            	}
            }
    	}

		// Save the current list position in shared preferences.
		
    	saveListPosition();
    	
    	// Clear the configuration change flag.
		
		configChanging = false;
	}
	
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

    	// Inherited work.
    	
        super.onPrepareDialog(id, dialog);

        // Each section is shown only when its text is non-empty. Otherwise its heading, text and
        // line are set to GONE.
        if (id == DIALOG_TRACK_INFO) {
	        if (showingTrackInfo) {
	        	
			    // Update the Track Info dialog content.
			    
			    if (trackInfoView != null) {
    
			    	// Title section.
			    	
				    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				    if (titleTextView != null) {
			            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
			            	titleTextView.setText(trackInfoTitle);
			            }
			            else {
			            	titleTextView.setText(getString(R.string.track_has_no_title));
			            }
				    }
    
			    	// Artist section. When the artist is empty, hide the
			    	// heading, the artist and the line below.
			    	
				    final View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
				    final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
		            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		            	if (artistLabelView != null)
		            		artistLabelView.setVisibility(View.VISIBLE);
		            	if (artistLineView != null)
		            		artistLineView.setVisibility(View.VISIBLE);
		            	if (artistTextView != null) {
		            		artistTextView.setText(trackInfoArtist);
		            		artistTextView.setVisibility(View.VISIBLE);
		            	}
		            }
		            else {
		            	if (artistLabelView != null)
		            		artistLabelView.setVisibility(View.GONE);
		            	if (artistLineView != null)
		            		artistLineView.setVisibility(View.GONE);
		            	if (artistTextView != null)
		            		artistTextView.setVisibility(View.GONE);
		            }
    
			    	// Album section.
			    	
				    final View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
				    View albumLineView = trackInfoView.findViewById(R.id.album_line);
				    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
		            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		            	if (albumLabelView != null)
		            		albumLabelView.setVisibility(View.VISIBLE);
		            	if (albumLineView != null)
		            		albumLineView.setVisibility(View.VISIBLE);
		            	if (albumTextView != null) {
		            		albumTextView.setText(trackInfoAlbum);
		            		albumTextView.setVisibility(View.VISIBLE);
		            	}
		            }
		            else {
		            	if (albumLabelView != null)
		            		albumLabelView.setVisibility(View.GONE);
		            	if (albumLineView != null)
		            		albumLineView.setVisibility(View.GONE);
		            	if (albumTextView != null)
		            		albumTextView.setVisibility(View.GONE);
		            }
    
			    	// Year section. When the year is empty, hide the
			    	// heading, the year and the line below.
			    	
				    View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
				    View yearLineView = trackInfoView.findViewById(R.id.year_line);
				    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
		            if (trackInfoYear != null && trackInfoYear.length() > 0) {
		            	if (yearLabelView != null)
		            		yearLabelView.setVisibility(View.VISIBLE);
		            	if (yearLineView != null)
		            		yearLineView.setVisibility(View.VISIBLE);
		            	if (yearTextView != null) {
		            		yearTextView.setText(trackInfoYear);
		            		yearTextView.setVisibility(View.VISIBLE);
		            	}
		            }
		            else {
		            	if (yearLabelView != null)
		            		yearLabelView.setVisibility(View.GONE);
		            	if (yearLineView != null)
		            		yearLineView.setVisibility(View.GONE);
		            	if (yearTextView != null)
		            		yearTextView.setVisibility(View.GONE);
		            }
    
			    	// Shoutcast metadata section.
			    	
				    View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		            	if (shoutcastLabelView != null)
		            		shoutcastLabelView.setVisibility(View.VISIBLE);
		            	if (shoutcastLineView != null)
		            		shoutcastLineView.setVisibility(View.VISIBLE);
		            	if (shoutcastTextView != null) {
		            		shoutcastTextView.setText(trackInfoShoutcast);
		            		shoutcastTextView.setVisibility(View.VISIBLE);
		            	}
		            }
		            else {
		            	if (shoutcastLabelView != null)
		            		shoutcastLabelView.setVisibility(View.GONE);
		            	if (shoutcastLineView != null)
		            		shoutcastLineView.setVisibility(View.GONE);
		            	if (shoutcastTextView != null)
		            		shoutcastTextView.setVisibility(View.GONE);
		            }
		            
			    	// Description section.
			    	
				    View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
				    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
		            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		            	if (descriptionLabelView != null)
		            		descriptionLabelView.setVisibility(View.VISIBLE);
		            	if (descriptionLineView != null)
		            		descriptionLineView.setVisibility(View.VISIBLE);
		            	if (descriptionTextView != null) {
		            		descriptionTextView.setText(trackInfoDescription);
		            		descriptionTextView.setVisibility(View.VISIBLE);

		            		ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		            		if (scrollView != null) {
		            	        // Posted so the scroll runs after the dialog has been laid out.
		            	        scrollView.post(new ScrollToDescriptionRunnable(this, scrollView));
		            		}
		            	}

		            }
		            else {
		            	if (descriptionLabelView != null)
		            		descriptionLabelView.setVisibility(View.GONE);
		            	if (descriptionLineView != null)
		            		descriptionLineView.setVisibility(View.GONE);
		            	if (descriptionTextView != null)
		            		descriptionTextView.setVisibility(View.GONE);
		            }
			    }
	        }
       }
       else if (id == DIALOG_GETTING_TRACK_INFO) {
    	   // Picks a fetcher by track kind: remote fetch for live streams, asset file for assets,
    	   // and a local task for anything else. The running task is kept in trackInfoTask so
    	   // onDestroy() can cancel it.
    	   AudioItem track = trackInfoItem;
    	   if (track != null) {
	    	   if (track.getTrackType().isLiveStream()) {
	    		   
	    		   // Fetch the metadata of the live stream.
    					
       		   trackInfoItem = track;
	    		   StreamMetadataCallbackB callback = new StreamMetadataCallbackB(this, track);
	    		   final RemoteFetchTask remoteFetchTask = new RemoteFetchTask(callback);
	    		   trackInfoTask = remoteFetchTask;
	    		   remoteFetchTask.execute(track.getUri());
	    	   }
	    	   else {
		    		   
		    		   // Read the metadata from the asset or from the track address.
	    					
		    		   trackInfoItem = track;
		    		   TrackItemCallback callback = new TrackItemCallback(this, track);
		    		   if (track.isAsset()) {
		    			   final MetadataLoader remoteTask = new MetadataLoader(callback);
		    			   trackInfoTask = remoteTask;
		    			   try {
		    				   String metadataFilePath = track.getUri();
		    				   String playlistDir = playlist != null ? playlist.getFolder() : null;
		    				   // Assets are looked up under the playlist folder when there is one.
		    				   // For example, folder "sounds" and address "a.mp3" give
		    				   // "sounds/a.mp3". A playlist still loading gives no folder.
		    				   if (playlistDir != null && !"".equals(playlistDir)) {
		    					   metadataFilePath = playlistDir +
		    					   "/" +
		    					   metadataFilePath;
		    				   }
		    				   final AssetFileDescriptor afd = getAssets().openFd(metadataFilePath);
		    				   remoteTask.execute(afd);
		    			   }
		    			   catch (IOException e) {
		    				   // When the asset cannot be opened, the task and item are cleared
		    				   // and a retry is posted to the handler.
		    				   e.printStackTrace();
		    				   trackInfoTask = null;
		    				   trackInfoItem = null;

		    				   if (handler != null)
		    					   handler.post(new RetryTrackInfoRunnable(this, track));
		    			   }
		    		   }
		    		   else {
    	    			   final LocalInfoTask localInfoTask = new LocalInfoTask(callback);
    	    			   trackInfoTask = localInfoTask;
    	    			   localInfoTask.execute(track.getUri());
    	    		   }
    		   }
    	   }
    	   else {
    		   // No track to get info for.
    		   if (handler != null)
    			   handler.post(new NoPlaylistRunnable(this));
    	   }
       }
    }
    
    /*
     * Check the repeat mode item that matches the current repeat mode.
     */

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat item that matches the saved mode. An unknown mode selects OFF.
        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
	        final SubMenu repeatMode = repeatMenu.getSubMenu();
	        if (repeatMode != null) {
	    		final RepeatMode currentMode = getRepeatMode();
	    		int item;
	    		switch (currentMode) {
	    		default:
	    		case OFF:
	    			item = R.id.repeat_mode_off;
	    			break;

	    		case ALL_TRACKS:
	    			item = R.id.repeat_mode_all;
	    			break;

	    		case ONE_TRACK:
	    			item = R.id.repeat_mode_single;
	    			break;
	    		}
	    		
	    	    MenuItem mi;
	    	
	    	    // Select the chosen menu item.
	    	    
	    	    mi = repeatMode.findItem(item);
	    	    if (mi != null)
	        		mi.setChecked(true);
	        }
        }
        return super.onPrepareOptionsMenu(menu);
    }
	
    /**
     * Only expandable playlists are reloaded here. Other manager states leave the list as it is.
     */
    @Override
	protected void onRestart() {
		super.onRestart();

		// Reload or re-expand an expandable playlist.
		
	    if (playlistExpandable) { 
	        ActivityHooks.onRestart();
	    	
    		// EXPANDED starts a new expand. SAVED loads the saved file if it is at most one day
    		// old.
    		ErrorType playlistState = Audio39014_PlaylistManager.readStatus(this);
    		if (playlistState == ErrorType.EXPANDED) {

    			// Kick off the playlist expand and let the playlist event handler
    			// wrap up the code that updates the list view.
    			
    			expandPlaylist();
    		}
    		else if (playlistState == ErrorType.SAVED) {
    			
    			// Schedule a load of the saved playlist here.
    			
    			schedulePlaylistLoad(1000 * 60 * 60 * 24);
    		}
	    }
	}
	
    /**
     * Kept for onResume(), which applies it after the list exists.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
    	super.onRestoreInstanceState(state);

        // Get the parcelable containing the list view state.
        
        listState = state.getParcelable("listState");
    }
    
    @Override
    protected void onResume() {
    	super.onResume();

    	if (listState != null) {
    		getListView().onRestoreInstanceState(listState);
    		listState = null;
    	}
    	
        ActivityHooks.onResume(this);
    }
    
    /**
     * Called only when the activity is recreated for a configuration change. The flag stops
     * onDestroy() and onUserLeaveHint() from stopping playback.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {

    	// Remember that the activity is recreated for a configuration
    	// change, so that playback is not stopped.
    	
    	configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    /**
     * Every key written here is read back in onCreate() or onRestoreInstanceState() under the same
     * name.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the list state.
		
	    listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // Save track info data.
        
        if (trackInfoItem != null)
        	outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is written only while the dialog is showing. onCreate() reads a
        // missing value as 0.
        if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
		            trackInfoScrollY = scrollView.getScrollY();				        	
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
        }
        
       	outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        // Save the playlist related state.
        
        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        // Save the text of the track label.
        
	    outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the service and registers the three receivers. onStop() undoes each step and nulls the
	 * receivers, so each start registers them again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
        ActivityHooks.onStart(this);

        // Make sure the theme is valid.
        
        ActionBarHelper.applyThemeMode(getSupportActionBar(), themeIndex);

        // Get the player type.
        
    	playerType = PodcastPreferences.getStreamingMode(this);

    	// Bind to the soundboard service if not bound yet.

        if (!serviceBound && !serviceBinding) {
        	// Set before bindService() so repeated starts before the connection arrives do not
        	// bind twice.
        	serviceBinding = true;
        	final Intent intent = new Intent("com.app.tonosdellamada.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.app.tonosdellamada.extra.PLAYER_TYPE", 1);
        	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind the activity to the audio cache service; onStop unbinds it.
        bindService(new Intent(this, AudioCacheService.class), soundboardConnection, Context.BIND_AUTO_CREATE);
        
    	// Create the broadcast receiver.
    	
    	if (audioServiceReceiver == null) {
    		
    		// Create a filter for the playback updates sent by the service.
    		
            IntentFilter filter = new IntentFilter("com.app.tonosdellamada.broadcast.STATE_CHANGED");
            filter.addAction("com.app.tonosdellamada.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.app.tonosdellamada.broadcast.POSITION_CHANGED");
            filter.addAction("com.app.tonosdellamada.broadcast.TRACK_CHANGED");
            filter.addAction("com.app.tonosdellamada.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio39014_AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        
    	// Create the ringtone receiver.
    	
    	if (setRingtoneReceiver == null) {

    		// Create a filter for the requested actions.
    		
            IntentFilter filter = new IntentFilter("com.app.tonosdellamada.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.app.tonosdellamada.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio39014_SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }
        
    	// Create the playlist manager receiver.
    	
    	if (playlistManagerReceiver == null) {
    		
    		// Create a filter for the requested actions.
    		
            IntentFilter filter = new IntentFilter("com.app.tonosdellamada.Audio39014.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.app.tonosdellamada.Audio39014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.app.tonosdellamada.Audio39014.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.app.tonosdellamada.Audio39014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.app.tonosdellamada.Audio39014.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio39014_PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }
    }
	
	/**
	 * Saves an unsaved expandable playlist, cancels the load task, unbinds the service and
	 * unregisters receivers. The seek bar is nulled, so position broadcasts are ignored until it
	 * is set again.
	 */
	@Override
	protected void onStop() {
		
		// Inherited work.
		
		super.onStop();
		
		// Save the playlist if it hasn't been saved.
		
		if (playlistExpandable) {
	    	if (!Audio39014_PlaylistManager.isSavingOrExpanding(this)) {
	    		savePlaylist();
	    	}
		}

    	// Stop any pending load task.
    	
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// Unbind the soundboard service.
		
		if (serviceBound) {
			// Unbinds only after a completed bind. While binding is still pending, both flags stay
			// as they are.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(soundboardConnection);
		mediaFlag = false;
		audioCacheService = null;

		// Unregister the receivers.
		
        if (audioServiceReceiver != null) {
        	unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
        	unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
        	unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
        
        // Remove reference to views.
        
    	titleView = null;
    	seekBar = null;
    	
    	// Disable progress indicator.
    	
    	hideRefreshing();
		
        ActivityHooks.onStop(this);
    }
	
	/**
	 * Leaving through the home key stops playback for stop-on-exit, except during a configuration
	 * change.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService!= null && !configChanging && audioService.stopsWithActivity()) {
	    	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
	}
}
