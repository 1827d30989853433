/*
 * Shows a fixed set of audio tracks as a list and plays them through a bound audio service. A
 * long-press menu on each row can set the track as ringtone, notification or alarm sound, share
 * it, download it to or delete it from the audio cache, or show its track info. The playlist is
 * built at once from four resource arrays, or, when Playlist.isExpandable says so, it is requested
 * from Audio38970_PlaylistManager. That manager's broadcasts reach the receiver classes, which
 * write the result back into this activity's package-visible fields. onStart binds the audio and
 * cache services and registers three receivers, and onStop saves, unbinds and unregisters, so the
 * two must stay paired. Track-info text, status text, progress flags and scroll position survive
 * recreation through the saved-instance Bundle and private SharedPreferences.
 */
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
import android.text.format.DateUtils;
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

import java.io.File;
import java.io.IOException;

/**
 * List activity that owns the playlist and service references; the receivers and helper objects
 * constructed with this activity read and write its package-visible fields and call its
 * package-visible methods, so renaming or hiding those members breaks them.
 */
public class Audio38970 extends SherlockListActivity implements View.OnClickListener {

	@SuppressWarnings("unused")
	static boolean debug = true;
    
    // Helpers.
    private static ThemeHelper themeHelper = new ThemeHelper();

	// Audio service.
	AudioService audioService;
	// Audio playlist.
	Playlist playlist;

	// Audio cache service.
	AudioCacheService audioCacheService;
	// Whether the audio cache service is bound.
	boolean cacheServiceBound;

	// Current theme mode.
	int themeMode = -1;
	
	// Item whose track info is being loaded.
	AudioItem pendingItem;
		
	// Streaming preference.
	private StreamingMode preferenceMode = StreamingMode.STREAM;
	
	// Reusable toast.
	private Toast toast = null;

	// Seek bar.
	SeekBar seekBar;

	// TextView for the current time.
	TextView currentTimeView;

	// Track title TextView.
	private TextView trackTitleView;
	
	// Background hero image.
	private ImageView backgroundImage;
	
	// Saved status text.
	private String statusText;
	
	// Saved track info variables.
	private View trackInfoView;
	/**
	 * Read by onPrepareDialog to decide whether dialog 2 gets filled and by onSaveInstanceState to
	 * decide whether the scroll offset is captured; restored from the Bundle in onCreate and
	 * package-visible so other classes in the package can set it.
	 */
	boolean showingTrackInfo;
	/**
	 * Added to list row positions to get playlist indices in onListItemClick, onCreateContextMenu
	 * and onContextItemSelected, and subtracted again for goto_current_track; with the default 0,
	 * row 3 is playlist index 3.
	 */
	private int listOffset;
	/**
	 * Display rotation captured in onCreate; stays -1 if no display was returned, and onPause
	 * compares it with the current rotation.
	 */
	private int rotation = -1;
	
	/**
	 * Track-info strings shown by dialog 2 in onPrepareDialog; they round-trip through the Bundle
	 * so the dialog shows the same text after recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Vertical scroll of the track-info scroll view, saved only while the info dialog is showing
	 * and restored with a default of 0.
	 */
	int trackInfoScrollY;
	
	/** Audio service connection. */
	private ServiceConnection playerConnection = new AudioServiceConnection (this);

	/** Audio cache service connection. */
	private ServiceConnection cacheConnection = new CacheServiceConnection (this);

	private CallbackProxy blinkCallback = new CallbackProxy (new VisibilityBlinker (this));

	// Audio service broadcast receiver.
	private Audio38970_AudioServiceReceiver audioServiceReceiver;
	// Set Ringtone service broadcast receiver.
	private Audio38970_SetRingtoneReceiver setRingtoneReceiver;
	// Playlist manager service broadcast receiver.
	private Audio38970_PlaylistManagerReceiver playlistManagerReceiver;
	// Handler for executing tasks on the UI thread.
	private final Handler handler = new Handler();
	// Flag indicating whether the audio service is bound.
	boolean serviceBound = false;
	// Indicates there is a pending service bind request.
	private boolean bindRequested = false;
	boolean blinkVisible = false;
	AudioCacheStore playlistLoader;
	// Task cancelled when the activity stops.
	private CacheSyncTask refreshTask;

	// Progress update runnable.
    Runnable positionUpdater = new ProgressUpdater (this);
	
	// Has ringtone been enabled?
	private boolean ringtoneEnabled = true;
	// Has notification sound been enabled?
	private boolean notificationEnabled = true;
	// Has alarm sound been enabled?
	private boolean alarmEnabled = true;
	// Has share been enabled?
	private boolean shareEnabled = true;
	// Has share menu been enabled?
	private boolean shareMenuEnabled = true;
	
	//*****************************************************************
	//	Activity methods
    //*****************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Saved state is read first, then the playlist source is chosen: if the manager reports
		// loading or expanding, this activity leaves playlist null and waits for the manager's
		// broadcast; otherwise an expandable playlist is requested through loadPlaylist and a
		// non-expandable one is built right here and bound to the list.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// Determine theme mode.
		if (themeMode == -1)
			themeMode = ActionBarHelper.getThemeMode(this);
            
            // Apply theme to action bar.
            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar can return null, so theming is skipped in that case.
            if (actionBar != null) {
                ActionBarHelper.configure(actionBar, false, themeHelper.getStyle(this, "classic"));
                ActionBarHelper.applyTheme(this, actionBar, themeMode);
            }
            
        // Register for context menu.
		ListView list = getListView();
		// Needed for long presses on rows to reach onCreateContextMenu and onContextItemSelected.
		registerForContextMenu(list);
		// Becomes true only when a track-info fetch was pending at save time; together with
		// showingTrackInfo it makes loadPlaylist below use a max age of 0 instead of one day.
		boolean showingInfo = false;
		
        // The background image view may be absent from the layout, hence the null check before
        // loading into it.
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
        	ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio38970_background_image);
		
        // Keys here mirror those written in onSaveInstanceState; absent string keys come back
        // null, booleans false, and TrackInfoScrollY defaults to 0.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingItem != null)
        		showingInfo = true;
        	trackTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackYear = savedInstanceState.getString("TrackInfoYear");
        	trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	// Re-shows the last status or error text; showTrackTitle also stores it back into
        	// statusText.
        	if (statusText != null)
        		showTrackTitle(statusText);
        	// Restored before the options menu is built, so onCreateOptionsMenu can keep the
        	// refresh item and show a deferred spinner.
        	progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Reset on every creation; restoreListState auto-plays track 0 only while this is true.
        initialScrollPending = false;
        
		if (!Audio38970_PlaylistManager.isLoadingOrExpanding(this)) {
		    
            // Determine whether playlist is expandable.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio38970_track_types, R.array.Audio38970_track_files);
		    // Expandable playlists arrive asynchronously through PLAYLIST_LOADED or
		    // PLAYLIST_NOT_LOADED; the max age passed is 0 when track info was showing or pending,
		    // else DateUtils.DAY_IN_MILLIS (86,400,000 ms).
		    if (playlistExpandable) {
		        needRefreshAction = true;
		        // Load saved playlist.
                loadPlaylist(showingTrackInfo || showingInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // Non-expandable case: the playlist is complete from the resource arrays, with
                // shuffle and repeat taken from getShuffleMode and getRepeatMode, so the list can
                // be bound right away.
                playlist = new PlaylistExpander (this).setName("Audio38970/playlist_340641_365353_38970").setTracks(
                    this,
                    R.array.Audio38970_track_files,
                    R.array.Audio38970_track_titles,
                    R.array.Audio38970_track_descriptions,
                    R.array.Audio38970_track_types).setTrigger(PlaylistTrigger.MANUAL).setShuffleMode(
                    getShuffleMode()).setRepeatMode(getRepeatMode()).setOwnerClass(getClass().getName())
                    .build();
                restoreListState(list);
            }
        } else {
            // Expanding or saving is in progress.
            if (savedInstanceState == null) {
                // Fresh start: determine the playlist expandability here.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio38970_track_types, R.array.Audio38970_track_files);
                // Only on a fresh start are these flags computed here; after recreation they
                // already came from the Bundle, and a running expansion makes the refresh spinner
                // show.
                needRefreshAction = playlistExpandable;
            }

            // Show pending progress if a playlist load request was made.
            if (Audio38970_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Enable the volume buttons.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Hands the content layout to the shared hooks before the rotation is recorded.
        ActivityHooks.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        
        StartupHelper.init(this);

        // Remember the current rotation.
        Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation recorded here is what onPause compares against to tell a rotation from a
        // real pause.
        if (d != null)
            rotation = d.getRotation();
	}

    /**
     * Decides whether the playlist comes from the playlist manager; also gates the save in onStop
     * and the reload in onRestart, and is kept in the Bundle.
     */
    private boolean playlistExpandable;

    /**
     * Runs each time the activity becomes visible and sets up what onStop tears down: the audio
     * service binding, the cache service binding and three receivers. The audio bind is guarded by
     * serviceBound and bindRequested so a second onStart before the connection callback cannot
     * bind twice, while the cache service is bound every time because onStop always unbinds it.
     */
    @Override
    protected void onStart() {
    
        super.onStart();
        ActivityHooks.onStart(this);
        // apply theme to action bar
        ActionBar actionBar = getSupportActionBar();
        // The theme mode is applied again on every start, since the action bar theme from onCreate
        // may need refreshing after the activity returns.
        ActionBarHelper.applyThemeMode(actionBar, themeMode);
        // Determine the streaming preference.
        preferenceMode = PodcastPreferences.getStreamingMode(this);
        // Bind the activity to the audio service.
        if (!serviceBound && !bindRequested) {
            // Set before bindService so a repeated onStart skips the bind; onStop clears it
            // together with serviceBound.
            bindRequested = true;
            // The bind intent names the service class explicitly and carries PLAYER_TYPE 1, the
            // same value the play button sends.
            Intent intent = new Intent ("com.app.tonosdellamada.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.app.tonosdellamada.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind the activity to the audio cache service; onStop unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Register Audio service broadcast receiver.
        if (audioServiceReceiver == null) {
            // The five audio service actions handled by Audio38970_AudioServiceReceiver, which
            // ignores them all unless the service is playing this activity's playlist.
            IntentFilter intentFilter = new IntentFilter ("com.app.tonosdellamada.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.app.tonosdellamada.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.app.tonosdellamada.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.app.tonosdellamada.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.app.tonosdellamada.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio38970_AudioServiceReceiver (this);
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }
        
        // Register Set Ringtone service broadcast receiver.
        if (setRingtoneReceiver == null) {
            // Result broadcasts of SetRingtoneService, started from setAsSound.
            IntentFilter intentFilter = new IntentFilter ("com.app.tonosdellamada.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.app.tonosdellamada.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio38970_SetRingtoneReceiver (this);
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
        }
        // Register Playlist Manager service broadcast receiver.
        if (playlistManagerReceiver == null) {
            // Result broadcasts of the playlist manager, started by loadPlaylist, savePlaylist and
            // expandPlaylist.
            IntentFilter intentFilter = new IntentFilter ("com.app.tonosdellamada.Audio38970.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.app.tonosdellamada.Audio38970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.app.tonosdellamada.Audio38970.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.app.tonosdellamada.Audio38970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.app.tonosdellamada.Audio38970.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio38970_PlaylistManagerReceiver (this);
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }
    }

	/**
	 * Builds share text as "title (album, artist, year)" with only the non-empty parts, then the
	 * URI when the item allows it. Example: title "Rain", album "Live", no artist, year "1999"
	 * gives "Rain (Live, 1999)". The text is always wrapped in the listening_to format string,
	 * even when it is empty.
	 */
	private String getItemDescription(AudioItem item) {
	    
	    String description = "";
	    // A null item leaves the description as the empty string.
	    if (item != null) {
	        String itemTitle = item.getTitle();
	        if (itemTitle != null && itemTitle.length() > 0) {
	            String itemAlbum = item.getAlbum();
	            String itemArtist = item.getArtist();
	            String itemYear = item.getYear();
	            boolean includeAlbum = (itemAlbum != null && itemAlbum.length() > 0);
	            boolean includeArtist = (itemArtist != null && itemArtist.length() > 0);
	            boolean includeYear = (itemYear != null && itemYear.length() > 0);
	            description = itemTitle;
	            // The parentheses are added only when at least one of album, artist or year is
	            // non-empty; a title alone stays bare.
	            if (includeAlbum || includeArtist || includeYear) {
	                description += " (";
	                if (includeAlbum) {
	                    description += itemAlbum;
	                    if (includeArtist) {
	                        description += ", " + itemArtist;
	                        if (includeYear)
	                            description += ", " + itemYear;
	                    } else if (includeYear)
	                        description += ", " + itemYear;
	                } else if (includeArtist) {
	                    description += itemArtist;
	                    if (includeYear)
	                        description += ", " + itemYear;
	                } else if (includeYear)
	                    description += itemYear;
	                description += ")";
	            }
	            // Appends the URI after a space, e.g. "Rain (Live, 1999) " followed by the URI.
	            if (item.shareWithUri())
	                description += (description.length() > 0 ? " " : "") + item.getUri();
	        } else {
	            // With no title the URI alone is used; with neither title nor URI the description
	            // stays empty.
	            String url = item.getUri();
	            if (url != null && url.length() > 0)
	                description = item.getUri();
	        }
	    }
	    return getString(R.string.listening_to, description);
	}
	
	/**
	 * Sets the audio at the given index as the selected sound, based on the type.
	 * @param index Playlist index.
	 * @param type Ringtone type: RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM.
	 */
	private void setAsSound(int index, int type) {
	
	    // Checks run in this order, each failure ending in a long toast: external storage mounted,
	    // playlist present, index valid with an item, item not a live stream, and telephony
	    // present for the ringtone type. On success, SetRingtoneService gets the item, the
	    // playlist folder and the type, and its result comes back as a broadcast to
	    // Audio38970_SetRingtoneReceiver.
	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // isValidIndex guards getItem, so an out-of-range position ends in the
                // could-not-get-item toast.
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null)
                    if (audioItem.getTrackType().isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone can only be set on a device with telephony.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else {
                            // The work happens in a started service, so this returns immediately.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.app.tonosdellamada.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.app.tonosdellamada.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.app.tonosdellamada.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                else
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();    
	}
	
	/**
	 * Starts the manager's LOAD action and returns; PLAYLIST_LOADED makes the receiver install the
	 * playlist, PLAYLIST_NOT_LOADED makes it call expandPlaylist. The filename matches the one
	 * used by savePlaylist and expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
	    Intent intent = new Intent ("com.app.tonosdellamada.Audio38970.PlaylistManager.action.LOAD", null, this, Audio38970_PlaylistManager.class);
        intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME", "Audio38970_playlist.json");
        intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);	    
	}
	
	/**
	 * One-shot flag for auto-playing the first track once the list is bound and the service is
	 * available.
	 */
	boolean initialScrollPending;
	
	/**
	 * Called whenever the playlist object is replaced: from onCreate, from the manager receiver,
	 * and when expansion cannot start. The adapter is created on the first call, and later calls
	 * swap the new playlist into it. The scroll position saved by saveListPosition is then
	 * reapplied.
	 */
	void restoreListState(ListView list) {
	    
	    if (list != null) {
            if (getListAdapter() == null) {
                this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio38970));
            } else {
                // The cast holds because this method is the only place in this class that sets the
                // list adapter.
                PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
                if (listAdapter != null)
                    listAdapter.setPlaylist(this.playlist);
            }
            // Scroll to previous position.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // Defaults of 0 and 0 put the first row at the top when nothing has been saved
                // yet.
                int index = settings.getInt("listIndex", 0);
                int pos = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, pos);
            }
            // Plays track 0 only if the service is idle, or is playing some playlist this one does
            // not match; the flag is then cleared so it happens at most once.
            if (initialScrollPending && playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isIdle() || (audioService.isPlaying() && !playingPlaylist)) {
                    playTrack(0);
                }
                initialScrollPending = false;
            }
        }
	}
	
    /**
     * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE,
     * where getRepeatMode reads it back. One toast is reused, so quick repeated taps replace the
     * text instead of queuing toasts. A null or empty message, as the options menu passes, shows
     * nothing.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.setRepeatMode(repeatMode);
        // Store repeat mode.
        SharedPreferences preferences = getSharedPreferences("com.app.tonosdellamada.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        // Show toast.
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
	
	/**
	 * Marks the index current in the playlist, then, if the adapter has an item there and the
	 * service is bound, hands the playlist to the service and sends the play action with
	 * TRACK_INDEX. The list adapter must already be set by restoreListState before this is called.
	 */
	final void playTrack(int index) {
	    if (playlist != null)
	        playlist.setCurrentIndex(index);
	    if (getListAdapter().getItem(index) != null && audioService != null) {
	        audioService.setPlaylist(playlist);
	        audioService.refresh();
	        // Autoplay is turned off before the explicit play intent.
	        audioService.setAutoplay(false);
	        Intent intent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
	        intent.putExtra("com.app.tonosdellamada.extra.TRACK_INDEX", index);
	        startService(intent);
	        // Dropping the cached view makes the next showTrackTitle look it up again.
	        trackTitleView = null;
	        // If the service is not bound yet, the same play intent is used to bind, and
	        // bindRequested keeps onStart from binding again.
	        if (!serviceBound) {
	            bindRequested = true;
	            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	        }
	    }
	}
	
	// Carries the audio service's current track over to the given playlist and hands it to the service.
	void syncPlaylists(Playlist newPlaylist) {
	    // Does nothing without a bound service or a new playlist. If the service has no playlist
	    // yet, the new one is handed over directly.
	    if (audioService != null && newPlaylist != null) {
	        Playlist servicePlaylist = audioService.getPlaylist();
	        if (servicePlaylist != null) {
	            Playlist.prepare();
	            // When the service already holds this activity's playlist object, the index search
	            // is skipped and only the playback state is restored.
	            if (!servicePlaylist.isSameAs(playlist)) {
	                // If the service's playlist does not match the new one, nothing is handed to
	                // the service.
	                if (!servicePlaylist.matches(newPlaylist))
	                    return;
	                int index = servicePlaylist.getCurrentIndex();
	                // Example: the service playlist says index 2 but its current item is a
	                // different track; the item is then looked up in the new playlist by item,
	                // e.g. found at 5, and by URI if that gives -1.
	                if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
	                    AudioItem currentItem = audioService.getCurrentItem();
	                    if (currentItem != null) {
	                        index = newPlaylist.indexOf(currentItem);
	                        if (index == -1)
	                            index = newPlaylist.indexOfUri(currentItem.getUri());
	                    } else
	                        index = -1;
	                }
	                // An index of -1 or out of range leaves the new playlist's current index as it
	                // was.
	                if (newPlaylist.isValidIndex(index))
	                    newPlaylist.setCurrentIndex(index);
	            }
	            newPlaylist.restoreState(audioService.getPlaybackState());
	        }
	        audioService.setPlaylist(newPlaylist);
	        audioService.refresh();
	    }
	}
	
	// Whether the given URI has a file in the audio cache.
	boolean isCached(String uri) {
	    // Returns false while the cache service is unbound, which is always the case between
	    // onStop and the next connection, and for a null or empty URI.
	    return audioCacheService != null && uri != null && uri.length() > 0
	            && new File(audioCacheService.getPath(uri)).exists();
	}
	
	/**
	 * Turns a RingtoneManager type into the localized name used in toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
	    String name = null;
        switch (type) {
	        case RingtoneManager.TYPE_RINGTONE:
	            name = getString(R.string.ringtone);
	            break;
	        case RingtoneManager.TYPE_NOTIFICATION:
	            name = getString(R.string.notification_sound);
	            break;
	        case RingtoneManager.TYPE_ALARM:
	            name = getString(R.string.alarm_sound);
	            break;
	        default:
	            throw new IllegalArgumentException ("Invalid type: " + type);
	    }
	    return name;
	}
	
	// Shows the playback time in the current time label.
	void showCurrentTime(String time) {
	    // The view is looked up once and cached; if it is missing from the layout, the call does
	    // nothing.
	    if (currentTimeView == null)
	        currentTimeView = (TextView) findViewById(R.id.time_current);
	    if (currentTimeView != null)
	        currentTimeView.setText(time);
	}

	/**
	 * Keeping the text in statusText lets onSaveInstanceState store it and onCreate show it again
	 * after recreation.
	 */
	void showTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
	}

    /**
     * Reads the mode name stored by setRepeatMode, with OFF as the default. Enum valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    final RepeatMode getRepeatMode() {

        RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.app.tonosdellamada.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null)
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        // valueOf never returns null, so this fallback chain runs only when getSharedPreferences
        // returned null.
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.getRepeatMode();
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }    

    /**
     * Yields ShuffleMode.SEQUENTIAL in every case, because the local starts non-null; this value
     * is applied to newly built, loaded and expanded playlists.
     */
    final ShuffleMode getShuffleMode() {
        
        // Determine the playlist's shuffle mode.
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.getShuffleMode();
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
	 
	/**
	 * Stores the first visible row and the pixel top of its view. Example: row 7 scrolled 40 px up
	 * gives listIndex 7 and listTop -40, which restoreListState passes to setSelectionFromTop. It
	 * is called from onPause and before a refresh.
	 */
	private void saveListPosition() {
	    
        // Save scroll position.
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // An empty list has no child view, so the offset falls back to 0.
        int pos = (v == null) ? 0 : v.getTop();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", pos);
                editor.commit();
            }
        }
	}
	
	/**
	 * True only with a bound service, a playlist, and a match between the two; prev and next use
	 * it to choose between commanding the service and moving the playlist locally.
	 */
	final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * A missing TelephonyManager counts as telephony present, so only a device that reports
	 * PHONE_TYPE_NONE blocks the ringtone item and ringtone setting.
	 */
	private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Set when a spinner is requested before the refresh menu item exists; onCreateOptionsMenu
	 * applies it later, and it is kept in the Bundle.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh item stays in the options menu; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Picks share text in priority order: the service's now-playing text, unless it equals the
	 * no_track string, with the current item's URI appended if allowed; otherwise the playlist's
	 * current item through getItemDescription; otherwise the action bar title. The result is a
	 * plain-text ACTION_SEND intent.
	 */
	private Intent createShareIntent() {
        String description = "";
        if (this.audioService != null && this.audioService.hasNowPlaying()) {
            String itemTitle = this.audioService.getNowPlayingText();
            if (itemTitle != null && itemTitle.length() > 0
                    && !itemTitle.equals(getString(R.string.no_track)))
                description = getString(R.string.listening_to, itemTitle);
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null && currentItem.shareWithUri())
                description += (description.length() > 0 ? " " : "") + currentItem.getUri();
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            description = getItemDescription(currentItem);
        }

        // Fallback for when neither the service nor the playlist produced text.
        if (description.length() == 0)
            description = getString(R.string.listening_to,
                ActionBarHelper.getTitleText(this, this.themeMode));

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
        return shareIntent;	    
	}

    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when needRefreshAction
     * is false.
     */
    private MenuItem refreshMenuItem;
	
	/**
	 * If the menu item does not exist yet, the request is remembered in progressPending, and
	 * onCreateOptionsMenu calls this again once the item exists.
	 */
	private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else
            progressPending = true;
	}
	
	/**
	 * Also clears progressPending, so a spinner requested before the menu existed is dropped too.
	 */
	final void hideRefreshProgress() {
	    
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        progressPending = false;
	}
	
	/**
	 * The playlist reaches the manager through its static setCurrentPlaylist before the SAVE
	 * intent is sent, not inside the intent; the manager receiver ignores the PLAYLIST_SAVED
	 * result.
	 */
	final void savePlaylist() {
        // Start service to save playlist.
        Intent intent = new Intent ("com.app.tonosdellamada.Audio38970.PlaylistManager.action.SAVE", null, this, Audio38970_PlaylistManager.class);
        intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME", "Audio38970_playlist.json");
        Audio38970_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);	    
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The shared hooks run before the default back handling finishes the activity.
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}
	
	// OnClickListener
	@Override
	public void onClick(View v) {
	    
		// Transport buttons. Play hands the playlist to the service and starts it at the
		// playlist's current index, or 0 without a playlist. Pause and stop forward to the
		// service. Prev and next command the service only while it plays this playlist.
		if (v != null) {
	        int id = v.getId();
			if (id == R.id.play) {
				// Play the playlist.
		        if (audioService != null) {
                    audioService.setPlaylist(playlist);
		            audioService.refresh();
	                Intent intent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
	                intent.putExtra("com.app.tonosdellamada.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	                // PLAYER_TYPE 1 is the same value sent when binding in onStart.
	                intent.putExtra("com.app.tonosdellamada.extra.PLAYER_TYPE", 1);
	                startService(intent);
		        }
			}
	        
			else if (id == R.id.pause) {
				// Pause playback.
                if (audioService != null)
			        this.startService(new Intent (audioService.getPauseAction(), null, this, audioService.getClass()));				
			}
			
			else if (id == R.id.stop) {
				if (audioService != null)
			        this.startService(new Intent (audioService.getStopAction(), null, this, audioService.getClass()));
			}
			
			else if (id == R.id.prev) {
				// Previous button.
		        if (isPlayingPlaylist()) {
		            // The service moves to the previous track itself and reports back through
		            // broadcasts.
		            this.startService(new Intent (audioService.getPreviousAction(), null, this, audioService.getClass()));
		        }
		        else {
		            // Not playing this playlist: only the playlist's current index moves, and the
		            // rows are redrawn to show it, without starting playback.
		            if (playlist != null) {
		                playlist.previous();
		                BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
		                if (adapter != null)
		                    adapter.notifyDataSetChanged();
		            } else
		                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
			}
			
			else if (id == R.id.next) {
				// Next button.
		        if (isPlayingPlaylist()) {
		            this.startService(new Intent (audioService.getNextAction(), null, this, audioService.getClass()));
		        }
		        else {
		            if (playlist != null) {
		                // AdvanceMode.MANUAL is passed because the user pressed the button.
		                playlist.next(AdvanceMode.MANUAL);
		                BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
		                if (adapter != null)
		                    adapter.notifyDataSetChanged();
		            } else
		                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
			}
			
			else if (id == R.id.indicator_shuffle_box) {
                // Shuffle is not applied: the mode stays as it is.
			}
			
			else if (id == R.id.indicator_repeat_box) {
                // Cycles the stored mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // persisting it and showing a toast each step.
                RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    // Off -> One track.
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    // One track -> Playlist.
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    // Playlist -> Off.
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
			}
		}
	}
	
	/*
	 * Handles context-menu item selection
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
	    
	    // Each item's id is the row position set in onCreateContextMenu, and adding listOffset
	    // gives the playlist index; the group id picks the action. Groups 1 to 4 are the ones
	    // onCreateContextMenu adds. An id of -1 and unknown groups go to the superclass, whose
	    // result is returned.
	    boolean handled = false;
	    
	    // Bail if context menu is cancelled.
		if (item.getItemId() != -1) {
			
			// Get list position.
			int position = listOffset + item.getItemId();
		    
			// Handle menu item selection.
			switch (item.getGroupId()) {
			    
                case 1:
                    // The enabled flags are checked again here, so a disabled action does nothing
                    // even if its item exists.
                    if (ringtoneEnabled)
                        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                    
                case 2:
                    if (notificationEnabled)
                        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case 3:
                    if (alarmEnabled)
                        setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                    
                case 4:
                    // Shares one row's text rather than the now-playing text, and starts
                    // ACTION_SEND directly; a missing playlist or item gives a toast instead.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String description = getItemDescription(audioItem);
                                if (description.length() == 0)
                                    description = getString(R.string.listening_to,
                                        ActionBarHelper.getTitleText(this, this.themeMode));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Stores the item and shows dialog 3, whose onPrepareDialog starts the metadata
                // fetch for pendingItem.
                case 6:
                    // Fetch track info.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.getTrackType().isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads and then plays, directly through the bound cache service or through a
                // DOWNLOAD intent with AUTOPLAY true when unbound; live streams and
                // non-downloadable items are skipped silently.
                case 11:
                    // Download sound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null)
                                // Download sound and autoplay.
                                audioCacheService.download(audioItem.getUri(), false, true);
                            else {
                                Intent intent = new Intent("com.app.tonosdellamada.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.app.tonosdellamada.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.app.tonosdellamada.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Same as the previous case but with autoplay off, as both the direct call's last
                // argument and the AUTOPLAY extra show.
                case 12:
                    // Download sound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null)
                                // Download sound without playing it.
                                audioCacheService.download(audioItem.getUri(), false, false);
                            else {
                                Intent intent = new Intent("com.app.tonosdellamada.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.app.tonosdellamada.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.app.tonosdellamada.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                
                // Cancelling needs the bound cache service; when it is unbound there is no intent
                // fallback, so nothing happens.
                case 13:
                    // Cancel download.
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                                audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                    
                case 14:
                    // Play sound.
                    playTrack(position);
                    break;
                
                case 15:
                    // Play sound.
                    playTrack(position);
                    break;
                            
                // Pauses only if the row is the current item of the playlist the service is
                // playing.
                case 16:
                    // Pause sound.
                    if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.refresh();
                        audioService.setAutoplay(false);
                        this.startService(new Intent (audioService.getPauseAction(), null, this, audioService.getClass()));            
                    }
                    break;
                
                case 17:
                    // Stop sound.
                    if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.refresh();
                        audioService.setAutoplay(false);
                        this.startService(new Intent (audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                
                // Resets the item's stored progress to 0, and when the row is the item being
                // played, also clears the service's current item. The rows are redrawn only if
                // something changed, which with an unbound cache service happens only for the
                // current item.
                case 18:
                    // Remove sound.
                    if (audioService != null && playlist != null) {
                        boolean removed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.refresh();
                            audioService.setAutoplay(false);
                            audioService.clearCurrent();
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getItemKey(position), 0);
                            removed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(position), 0);
                                removed = true;
                            }
                        }
                        if (removed) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();                            
                        }
                    }
                    break;
                
                // Deletes the cached file, directly through the bound service or through a DELETE
                // intent when unbound.
                case 19:
                    // Delete sound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            // Delete the sound if available in the cache.
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(audioItem.getUri());
                            else {
                                Intent intent = new Intent ("com.app.tonosdellamada.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.app.tonosdellamada.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                    }
                    break;
                    
                default:
                    return super.onContextItemSelected(item);
			}
			// Every listed group counts as handled, even when its guard let nothing happen.
			handled = true;
		}
		else
		    handled = super.onContextItemSelected(item);
		return handled;
	}
	
    /*
     * Builds the context menu items
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    
        // position includes listOffset and is validated, but each item is added with the raw
        // info.position as its id, because onContextItemSelected adds listOffset again. The
        // ringtone item appears only on devices with telephony; invalid positions get no items.
        super.onCreateContextMenu(menu, v, menuInfo);
        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + listOffset;
        
        if (playlist != null && playlist.isValidIndex(position)) {
        
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (this.ringtoneEnabled && hasTelephony())
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            if (this.notificationEnabled)
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            if (this.alarmEnabled)
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            if (this.shareEnabled)
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
    }

	/**
	 * Dialogs are created once per id through showDialog; onPrepareDialog refreshes their contents
	 * on every show. Id 2 keeps its inflated view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState, and id 3's spinner cancels the fetch when dismissed by back.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		    case 0:
		        dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		    case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogClickListener (this))
                    .setOnCancelListener(new DialogCancelListener (this))
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog (this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelDownloadListener (this));
                break;
		    default:
		        dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share provider gets its intent when the menu is built, so it reflects the state at that
	 * moment. The refresh item from the second menu is kept only when needRefreshAction is set,
	 * and a spinner requested earlier is applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(createShareIntent());
                }
            }
        } else
            menu.removeItem(R.id.share);
        // The refresh item lives in this second menu, so it can only be found after this inflate.
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Stops playback when the service stops with the activity, except when retainingConfig shows a
	 * configuration change. It then cancels any metadata task and drops references to the item,
	 * the service and the background image.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
        // Stop service when leaving the activity.
        if (audioService != null && !retainingConfig && audioService.stopsWithActivity())
            this.startService(new Intent (audioService.getStopAction(), null, this, audioService.getClass()));
        // Let go of any tasks that have a reference to this activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        // Let go of pending audio item.
        pendingItem = null;
        // Let go of audio service.
        audioService = null;
        // Let go of background image.
        if (backgroundImage != null) {
            // Clearing both drawables lets the background bitmap be released along with the
            // activity.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
	}

	@Override
	protected void onListItemClick(ListView list, View v, int position, long id) {
		// Negative indices are skipped; other indices go to playTrack, which checks the adapter
		// item.
		int index = listOffset + position;
		if (index >= 0)
		    playTrack(index);
		super.onListItemClick(list, v, position, id);
	}

	/*
	 * Handles options item selection
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
	    // Shuffle items report unhandled, so they fall through to ActionBarHelper and the
	    // superclass. Repeat items apply only with a playlist. The result is true if this switch,
	    // ActionBarHelper or the superclass handled the item.
	    boolean handled;
        switch (item.getItemId()) {
	        
	        case R.id.stop:
	            // Stop playback.
	            if (audioService != null)
	                startService(new Intent (audioService.getStopAction(), null, this, audioService.getClass()));
	            handled = true;
	            break;
	            
	        case R.id.refresh:
	            // The scroll position is saved before expanding, so restoreListState can return to
	            // it when the expanded playlist arrives.
	            saveListPosition();
	            // Expand playlist.
	            expandPlaylist();
	            handled = true;
	            break;
	            
	        case R.id.share:
                // Launch a chooser to share the current track.
                startActivity(createShareIntent());
                handled = true;
	            break;
	           
	        case R.id.shuffle_mode_on: {
	            handled = false;
	            break;
	        }
	                
            case R.id.shuffle_mode_off: {
	            handled = false;
                break;
            }
	           
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else
                    handled = false;
                break;
                
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else
                    handled = false;
                break;
                
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else
                    handled = false;
                break;
	            
	        // The break inside the inner if leaves the switch, so the toast runs only when there
	        // is no playing current track; the selected row is the index minus listOffset.
	        case R.id.goto_current_track:
	           if (playlist != null) {
	                // Selects the playing row when the service plays this playlist.
	                if (isPlayingPlaylist() && playlist.getCurrentIndex() != -1) {
	                    getListView().setSelection(playlist.getCurrentIndex() - listOffset);
	                    handled = true;
	                    break;
	                }
                }
	            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            handled = true;
	            break;
	            
	        default:
	            handled = false;
	            break;
	    }
	    return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
        
	    ActivityHooks.onPause(this);
		super.onPause();

		// A pause caused by rotation keeps playing: with rotation 0 at creation and 1 now, nothing
		// is stopped, and only an unchanged rotation sends stop.
		if (audioService != null && audioService.stopsWithActivity()) {
		    // Stop playback unless the rotation has changed.
	        Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	        if (d != null) {
	            int newRotation = d.getRotation();
	            if (rotation == newRotation)
	                this.startService(new Intent (audioService.getStopAction(), null, this, audioService.getClass()));
	        }
		}
		
        // Save scroll position.
        saveListPosition();
        // Cleared here after each pause, so it is set again by the next
        // onRetainNonConfigurationInstance.
        retainingConfig = false;
	}

	/**
	 * Dialog 2 fills five sections: each heading, divider line and text is shown when its value is
	 * non-empty and set to GONE otherwise, and the title falls back to track_has_no_title. Dialog
	 * 3 starts the fetch for pendingItem: live streams use RemoteFetchTask with a Shoutcast
	 * handler, assets use MetadataLoader on an asset descriptor, and anything else uses
	 * LocalInfoTask on the URI. Each task is stored in pendingTask so onDestroy can cancel it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackTitle != null && trackTitle.length() > 0)
                        titleTextView.setText(trackTitle);
                    else
                        titleTextView.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                View descriptonHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptonLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptonTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptonHeading != null)
                        descriptonHeading.setVisibility(View.VISIBLE);
                    if (descriptonLine != null)
                        descriptonLine.setVisibility(View.VISIBLE);
                    if (descriptonTextView != null) {
                        descriptonTextView.setText(trackDescription);
                        descriptonTextView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, because scrolling
                        // before layout has no effect.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Delay running the scroll op until the view is laid out.
                            scrollView.post(new ScrollToPositionRunnable (this, scrollView));
                        }
                    }
                } else {
                    if (descriptonHeading != null)
                        descriptonHeading.setVisibility(View.GONE);
                    if (descriptonLine != null)
                        descriptonLine.setVisibility(View.GONE);
                    if (descriptonTextView != null)
                        descriptonTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            AudioItem fetchItem = pendingItem;
            if (fetchItem != null) {
                if (fetchItem.getTrackType().isLiveStream()) {
                    pendingItem = fetchItem;
                    ShoutcastMetadataHandler metadataHandler = new ShoutcastMetadataHandler (this, fetchItem);
                    RemoteFetchTask task = new RemoteFetchTask (metadataHandler);
                    pendingTask = task;
                    task.execute(fetchItem.getUri());
                } else {
                    pendingItem = fetchItem;
                    MetadataResultHandler metadataHandler = new MetadataResultHandler (this, fetchItem);
                    if (fetchItem.isAsset()) {
                        MetadataLoader task = new MetadataLoader (metadataHandler);
                        pendingTask = task;
                        // If the asset fails to open, the pending state is cleared and the item's
                        // own title and description are shown.
                        try {
                            String filename = fetchItem.getUri();
                            String baseFolder = playlist != null ? playlist.getFolder() : null;
                            // Asset paths are relative to the playlist folder: folder "sounds" and
                            // URI "a.wav" open "sounds/a.wav"; with no folder the URI is used as
                            // is.
                            if (baseFolder != null && !"".equals(baseFolder))
                                filename = baseFolder + "/" + filename;
                            AssetFileDescriptor assetFD = getAssets().openFd(filename);
                            task.execute(assetFD);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new TrackInfoDisplayRunnable (this, fetchItem));
                        }
                    } else {
                        LocalInfoTask task = new LocalInfoTask (metadataHandler);
                        pendingTask = task;
                        task.execute(fetchItem.getUri());
                    }
                }
            } else if (handler != null)
                handler.post(new TrackInfoErrorToast (this));
        }
	}

    /**
     * Any mode other than ONE_TRACK and ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
        // Ensure mode matches current mode.
        int checkedId = R.id.repeat_mode_off;
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        // Call superclass implementation and return result.
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only for expandable playlists: a status of EXPANDED starts a new expansion, SAVED reloads
     * with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityHooks.onRestart();
            ErrorType state = Audio38970_PlaylistManager.readStatus(this);
            if (state == ErrorType.EXPANDED)
                expandPlaylist();
            else if (state == ErrorType.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Builds a playlist shell without tracks and hands it to the manager statically; the four
     * track resource ids travel in the intent, and SAVE_AFTER_EXPANDING asks for a save. The
     * result arrives as PLAYLIST_EXPANDED, and the receiver then hides the spinner shown here. If
     * building failed, a toast is shown and the list is rebound to the existing playlist.
     */
    final void expandPlaylist() {
        // Start service to expand the playlist.
        Intent intent = new Intent ("com.app.tonosdellamada.Audio38970.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio38970_PlaylistManager.class);
        Playlist uriPlaylist = new PlaylistExpander (this).setName("Audio38970/playlist_340641_365353_38970")
            .setTrigger(PlaylistTrigger.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(getRepeatMode())
            .setOwnerClass(getClass().getName())
            .build();
        if (uriPlaylist != null) {
            Audio38970_PlaylistManager.setCurrentPlaylist(uriPlaylist);
            intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILES_RES_ID", R.array.Audio38970_track_files);
            intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio38970_track_titles);
            intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio38970_track_descriptions);
            intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio38970_track_types);
            // Set filename to save.
            intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME", "Audio38970_playlist.json");
            intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // Set progress indicator.
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            restoreListState(getListView());
        }
    }

    /**
     * The saved list state is kept until onResume, which the platform calls after this, and
     * applied there once.
     */
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
	    super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			// Cleared after use so a later resume without a new restore does not jump back.
			listState = null;
		}
        ActivityHooks.onResume(this);
	}
	
	private boolean retainingConfig;
	
	/**
	 * Marks a configuration change so onDestroy and onUserLeaveHint skip stopping playback.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
	    retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Keys mirror those read in onCreate. GettingTrackInfo is written only when a fetch is
	 * pending, so it reads back null otherwise. The scroll offset is captured only while the info
	 * dialog is showing; otherwise the last stored value is not written again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
	}
	
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume.
	 */
	private Parcelable listState;

	@Override
	protected void onStop() {
	    // Undoes onStart. The playlist is saved unless the manager is busy saving or expanding,
	    // the refresh task is cancelled, and both services are unbound. The receivers are
	    // unregistered and nulled, so the next onStart registers them again.
	    super.onStop();
	    // Save the playlist unless the playlist manager is already busy saving.
	    if (playlistExpandable && !Audio38970_PlaylistManager.isSavingOrExpanding(this))
	        savePlaylist();
	    if (refreshTask != null) {
	        refreshTask.cancel(true);
	        refreshTask = null;
	    }
	    // Unbind from the audio service.
	    if (serviceBound) {
	        unbindService(playerConnection);
	        serviceBound = false;
	        bindRequested = false;
	    }
	    // Unbind from the audio cache service.
	    unbindService(cacheConnection);
	    cacheServiceBound = false;
	    audioCacheService = null;
	    // Unregister broadcast receivers.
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
	    // Cached views are dropped so they are looked up again; hiding the spinner also clears a
	    // deferred spinner request.
	    trackTitleView = null;
	    seekBar = null;
	    hideRefreshProgress();
	    ActivityHooks.onStop(this);
	}
		
    /**
     * The platform calls this when the user leaves by choice, such as pressing Home; playback
     * stops unless the service keeps playing or a configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint() {
    
        // Stop playback when the user leaves the activity.
        if (audioService != null && !retainingConfig && audioService.stopsWithActivity()) {
            this.startService(new Intent (audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }
    
    /**
     * The running metadata task started by onPrepareDialog for dialog 3; onDestroy cancels it.
     */
    PendingLoadTask pendingTask;
}
