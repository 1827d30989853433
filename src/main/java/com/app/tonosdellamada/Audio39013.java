/*
 * Shows a fixed set of audio tracks as a list and drives playback, ringtone assignment, sharing,
 * caching and track-info lookups from row taps, context menus and the action bar. Most work goes
 * out as intents: a playlist manager service loads, expands and saves the playlist, a player
 * service plays it, a cache service downloads files and a ringtone service applies sounds. Results
 * come back through three broadcast receivers that are registered in onStart and removed in
 * onStop, and that read or replace this activity's package-visible fields. The playlist, the
 * player service reference and the cache service reference are the shared state; the service
 * references are tied to binds made in onStart and released in onStop, so handlers test them for
 * null before calling the services.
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

public class Audio39013 extends SherlockListActivity implements View.OnClickListener
{
    static boolean debugEnabled = true;
    /**
     * Static, so every instance shares it; onCreate asks it for the "classic" action bar style.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();
    
    /**
     * -1 means the theme has not been read yet; onCreate fills it from ActionBarHelper only while
     * it still holds -1, and share text and onStart theming use it afterwards.
     */
    int themeResId = -1;
    /**
     * Refreshed from the streaming-mode preference on every onStart.
     */
    private StreamingMode playerType = StreamingMode.STREAM;
    /**
     * One toast is kept and reused, so repeated repeat-mode taps change the text of the same toast
     * instead of creating a new one each time.
     */
    private Toast statusToast = null;
    
    /**
     * Replaced by Audio39013_PlaylistManagerReceiver when the manager reports a load or expansion,
     * or built directly in onCreate when the track set is not expandable.
     */
    Playlist playlist;
    /**
     * Package-visible so the audio service receiver can move it; the receiver skips position
     * updates while this is null, and onStop clears it.
     */
    SeekBar seekBar;
    /**
     * Saved across recreation; when true, onCreate asks for a playlist load with a maximum age of
     * zero.
     */
    boolean showingTrackInfo;
    /**
     * Looked up lazily by setCurrentTimeText and cached after the first successful lookup.
     */
    TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheRefreshTaskB cacheTask;
    /**
     * The metadata task started when dialog 3 is prepared; onDestroy cancels it so a finished
     * lookup does not arrive after the activity is gone.
     */
    PendingLoadTask pendingLoadTask;
    AudioCacheStore playlistTask;
    private ImageView backgroundImage;
    private View trackInfoView;
    /**
     * Last text shown as the track title; kept even when the title view is missing so
     * onSaveInstanceState can store it and onCreate can show it again.
     */
    private String statusText;
    /**
     * These fields hold the text of the track info dialog (id 2); onSaveInstanceState stores each
     * one and onCreate reads them back, so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog, captured only while that dialog is showing.
     */
    int trackInfoScrollY;
    /**
     * Item whose information is being fetched; onSaveInstanceState stores it only when non-null,
     * and its presence in the saved state makes onCreate force a fresh playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * Package-visible so the receivers can reach the player service; onDestroy sets it to null.
     */
    AudioService audioService;
    private Audio39013_AudioServiceReceiver audioServiceReceiver;
    private Audio39013_SetRingtoneReceiver setRingtoneReceiver;
    private Audio39013_PlaylistManagerReceiver playlistManagerReceiver;

    AudioCacheService audioCacheService;
    
    /**
     * bindRequested keeps onStart and playTrack from issuing a second bind while one is
     * outstanding; onStop resets both flags after unbinding, but only when bound is true.
     */
    boolean bound = false;
    private boolean bindRequested = false;
    /**
     * When true, the next refreshList call may start track 0 and then clears the flag; onCreate
     * starts it at false.
     */
    boolean needsSelectionRestore;
    /**
     * Set by onRetainNonConfigurationInstance and cleared in onPause; onDestroy and
     * onUserLeaveHint skip stopping playback while it is true.
     */
    private boolean configurationChanging;
    /**
     * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once
     * and cleared.
     */
    private Parcelable listState;
    
    /**
     * Cleared in onStop.
     */
    boolean pendingStart;

    /**
     * True when the tracks come from the playlist manager (load, expand and save through JSON)
     * rather than being built directly from the resource arrays; it also decides whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * These flags gate both the context menu entries added in onCreateContextMenu and the matching
     * handlers in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the share item gets a ShareActionProvider or is removed from the options
     * menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Added to list row positions to get playlist indexes and subtracted when selecting a row for
     * a playlist index; with offset 2, row 3 maps to index 5.
     */
    private int playlistOffset;

    /*
     * The refresh item, which shows the progress action view
     * while the playlist is being expanded.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showProgress request made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists and it survives recreation through the saved state.
     */
    private boolean needRefreshAction;

    boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the looper of the thread that built
     * the activity; onPrepareDialog uses it to report track-info failures.
     */
    private final Handler handler = new Handler();
    
    /**
     * Rotation read in onCreate; onPause compares the current rotation against it to tell a
     * rotation from the user leaving.
     */
    private int lastRotation = -1;
    
    /**
     * Used both for the bind made in onStart and for the bind made by playTrack; onStop unbinds it
     * only when bound is true.
     */
    private ServiceConnection playerConnection = new AudioServiceConnection2(this);
    
    /**
     * Connection for the AudioCacheService bind made on every onStart and released on every
     * onStop.
     */
    private ServiceConnection soundboardConnection = new CacheServiceConnection3(this);
    
    private CallbackProxy blinkCallback = new CallbackProxy(new BlinkRunnable(this));
    
    Runnable positionUpdater = new PlayerProgressRunnableB(this);
    
    /**
     * Static so the receivers can set the elapsed time; the view is found on first use and cached,
     * and nothing happens if the layout has no such view.
     */
    static void setCurrentTimeText(Audio39013 activity, String position)
    {
    	if(activity.currentTimeView == null)
    	{
            activity.currentTimeView = (TextView)activity.findViewById(R.id.time_current);
    	}
    	
        if(activity.currentTimeView != null)
        {
        	activity.currentTimeView.setText(position);
        }
    }

    /*
     * Gives the receivers access to the private title and list updates.
     */
    static void updateTrackTitle(Audio39013 activity, String title)
    {
        activity.setTrackTitle(title);
    }

    static void updateList(Audio39013 activity, ListView listView)
    {
        activity.refreshList(listView);
    }

    /**
     * Builds "Title (Album, Artist, Year)" leaving out empty parts, appends the URI for shareable
     * items, uses the URI alone when the title is empty, and wraps the result in the listening_to
     * string; a null item passes an empty text to that string.
     */
    private String getTrackDescription(AudioItem item)
    {
        String description = "";
        
        if(item != null)
        {
            String titlePart = item.getTitle();
            
            if(titlePart != null && titlePart.length() > 0)
            {
                description = titlePart;
                
                String albumPart = item.getAlbum();
                String artistPart = item.getArtist();
                String yearPart = item.getYear();
                
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty.
                boolean useParens = false;
                
                if(albumPart != null && albumPart.length() > 0)
                {
                    useParens = true;
                }
                
                if(artistPart != null && artistPart.length() > 0)
                {
                    useParens = true;
                }
                
                if(yearPart != null && yearPart.length() > 0)
                {
                    useParens = true;
                }
            
                if(useParens)
                {
                    // With title "Song", empty album, artist "Band" and year "1999", the text
                    // becomes "Song (Band, 1999)"; with album "Live" as well it becomes "Song
                    // (Live, Band, 1999)".
                    description += " (";
                    
                    if(albumPart != null && albumPart.length() > 0)
                    {
                        description += albumPart;
                        
                        if(artistPart != null && artistPart.length() > 0)
                        {
                            description += ", " + artistPart;
                        }
                        
                        if(yearPart != null && yearPart.length() > 0)
                        {
                            description += ", " + yearPart;
                        }
                    }
                    else if(artistPart != null && artistPart.length() > 0)
                    {
                        description += artistPart;
                        
                        if(yearPart != null && yearPart.length() > 0)
                        {
                            description += ", " + yearPart;
                        }
                    }
                    else if(yearPart != null && yearPart.length() > 0)
                    {
                        description += yearPart;
                    }
                    
                    description += ")";
                }
                
                // The URI is added only on the titled path, after a space; the untitled path
                // already uses the URI as the whole text.
                if(item.shareWithUri())
                {
                    if(description.length() > 0)
                    {
                        description += " ";
                    }
                    
                    description += item.getUri();
                }
            }
            else
            {
                String fileNamePart = item.getUri();
                
                if(fileNamePart != null && fileNamePart.length() > 0)
                {
                    description = item.getUri();
                }
            }
        }
        
        description = getString(R.string.listening_to, description);
        
        return description;
    }
    
    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and ringtone type only on phone devices; when all pass, the item, its folder
     * and the type go to SetRingtoneService, whose result arrives as a broadcast to the ringtone
     * receiver.
     */
    private void setAsRingtone(int position, int type)
    {
        String state = Environment.getExternalStorageState();
        
        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            if(this.playlist != null)
            {
                AudioItem item = null;

                if(playlist.isValidIndex(position))
                {
                    item = this.playlist.getItem(position);
                }

                if(item != null)
                {
                	if(item.getTrackType().isLiveStream())
                	{
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                	}
                	else if(this.isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE)
                	{
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.app.tonosdellamada.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.app.tonosdellamada.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                        intent.putExtra("com.app.tonosdellamada.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                	}
                	else
                	{
                		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                	}
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second
     * makes the playlist manager receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMillis)
    {
        Intent intent = new Intent("com.app.tonosdellamada.Audio39013.PlaylistManager.action.LOAD", null, this, Audio39013_PlaylistManager.class);
        intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME", "Audio39013_playlist.json");
        intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }
    
    /**
     * Creates the adapter on the first call and afterwards only swaps the current playlist into
     * it, then restores the scroll position written by saveListPosition; a null list view makes
     * the whole call do nothing.
     */
    private void refreshList(ListView listView)
    {
    	if(listView != null)
    	{
            if(this.getListAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio39013);
                this.setListAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
                if(adapter != null)
                {
                    adapter.setPlaylist(this.playlist);
                }
            }
            
        
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            
            if(prefs != null)
            {
                // Missing keys read as 0, so with nothing saved the list starts at row 0 with no
                // pixel offset.
                int firstVisibleItem = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                
                this.getListView().setSelectionFromTop(firstVisibleItem, top);
            }

            // Starts track 0 when a selection restore is pending and the player is idle, or paused
            // on some other playlist; the flag is cleared even when no track starts, so this runs
            // at most once per request.
            if(this.needsSelectionRestore && this.playlist != null && this.audioService != null)
            {
                boolean isOurPlaylist = this.playlist.matches(this.audioService.getPlaylist());

                if(this.audioService.isIdle() || (this.audioService.isPaused() && !isOurPlaylist))
                {
                    this.playTrack(0);
                }

                this.needsSelectionRestore = false;
            }
    	}
    }
    
    /**
     * Applies the mode to the service and the playlist, then persists its enum name under
     * REPEAT_MODE in the same preferences file getRepeatMode reads; a null or empty message skips
     * the toast, as the options menu path does.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if(this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }
        
        if(this.playlist != null)
        {
            this.playlist.setRepeatMode(repeatMode);
        }
        
        /*
         * Save the repeat mode in preferences.
         */
        SharedPreferences prefs = this.getSharedPreferences("com.app.tonosdellamada.SoundBoardActivity", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
        {
            if(message != null && message.length() > 0)
            {
                if(this.statusToast == null)
                {
                    this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if(this.statusToast != null)
                {
                    this.statusToast.setText(message);
                    this.statusToast.show();
                }
            }
        }
    }
    
    /**
     * The text is stored before the view lookup so the saved state keeps it even when the view
     * cannot be found.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;
        
        if(this.trackTitleView == null)
    	{
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
    	}
        
        if(this.trackTitleView != null)
        {
            this.trackTitleView.setText(title);
        }
    }
    
    /**
     * Returns true only when the cache service is bound, the name is non-empty and a file exists
     * at the service's path for that name; while the service is unbound the answer is false.
     */
    static boolean isCachedFile(Audio39013 activity, String fileName)
    {
        boolean result = false;

        AudioCacheService audioCacheService = activity.audioCacheService;
        
        if(audioCacheService != null)
        {
    	    if(fileName != null && fileName.length() > 0)
    	    {
    	        File file = new File(audioCacheService.getPath(fileName));
    	        result = file.exists();
    	    }
        }

        return result;
    }

    /**
     * The playlist cursor moves first, so the service receives a playlist already pointing at the
     * tapped track; autoplay is turned off, a play intent carries TRACK_INDEX, and the same intent
     * is used to bind when not yet bound. With a null item or no service only the cursor moves.
     */
    final void playTrack(int position)
    {
        if(this.playlist != null)
        {
            this.playlist.setCurrentIndex(position);
        }

        AudioItem item = (AudioItem)this.getListAdapter().getItem(position);

        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoplay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.app.tonosdellamada.extra.TRACK_INDEX", position);
            startService(intent);
            
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;

            if(!bound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Reconciles a newly loaded playlist with the one the player service holds, then hands the new
     * one to the service; when the service playlist is null the reconciliation is skipped and only
     * the hand-over happens.
     */
    static void updatePlaylist(Audio39013 activity, Playlist playlist)
    {
        if(activity.audioService != null && playlist != null)
        {
            Playlist audioServicePlaylist = activity.audioService.getPlaylist();
            if(audioServicePlaylist != null)
            {
                Playlist.prepare();

                // When the service's playlist isSameAs the activity's current one, the index
                // search is skipped and only the playback state is restored.
                if(!audioServicePlaylist.isSameAs(activity.playlist))
                {
                    // A service playlist that does not match the new one is left alone: the method
                    // returns before restoring state or calling setPlaylist.
                    if(!audioServicePlaylist.matches(playlist))
                    {
                        return;
                    }
                    
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    
                    // The service's index is kept only if the item at that index is the item the
                    // service is playing; otherwise the playing item is searched in the new
                    // playlist, first with indexOf, then by URI.
                    if(currentIndex == -1 || !AudioItem.isSame(audioServicePlaylist.getItem(currentIndex), activity.audioService.getCurrentItem()))
                    {
                        AudioItem serviceCurrentItem = activity.audioService.getCurrentItem();

                        if(serviceCurrentItem != null)
                        {
                            currentIndex = playlist.indexOf(serviceCurrentItem);
                            
                            if(currentIndex == -1)
                            {
                                currentIndex = playlist.indexOfUri(serviceCurrentItem.getUri());
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    
                    // Example: the service holds index 4 but plays an item found at index 6 of the
                    // new playlist, so index 6 becomes current; an index of -1 fails isValidIndex
                    // and leaves the cursor unchanged.
                    if(playlist.isValidIndex(currentIndex))
                    {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                playlist.restoreState(activity.audioService.getPlaybackState());
            }
            
            activity.audioService.setPlaylist(playlist);
            activity.audioService.refresh();
        }
    }
    
    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, and setAsRingtone passes only these three.
     */
    private String getRingtoneTypeName(int type)
    {
        String typeName;
        
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE :
                typeName = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                typeName = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM :
                typeName = this.getString(R.string.alarm_sound);
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return typeName;
    }
    
    /**
     * Builds a playlist shell with name, modes and owner, parks it in the manager's static holder
     * and asks the manager to fill it from the four track resource arrays and save it as JSON; the
     * manager reports PLAYLIST_EXPANDED, whose handler installs it and hides the progress started
     * here.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent("com.app.tonosdellamada.Audio39013.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio39013_PlaylistManager.class);
        
        Playlist playlist = new PlaylistExpander(this)
            .setName("Audio39013/playlist_340641_365353_39013")
            .setTrigger(PlaylistTrigger.MANUAL)
            .setShuffleMode(this.getShuffleMode())
            .setRepeatMode(this.getRepeatMode())
            .setOwnerClass(this.getClass().getName())
            .build();

        if(playlist != null)
        {
            Audio39013_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILES_RES_ID", R.array.Audio39013_track_files);
            intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio39013_track_titles);
            intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio39013_track_descriptions);
            intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio39013_track_types);
            intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME", "Audio39013_playlist.json");
            intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            this.startService(intent);
            this.showProgress();
        }
        else
        {
            // If the builder returns null the current playlist stays and the list is redrawn with
            // it.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.refreshList(this.getListView());
        }
    }

	/**
	 * Reads the persisted mode name with OFF as default; the playlist and service are consulted
	 * only if the preferences object is null. A stored name that is not a RepeatMode constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
        
        SharedPreferences prefs = this.getSharedPreferences("com.app.tonosdellamada.SoundBoardActivity", MODE_PRIVATE);
		if(prefs != null)
		{
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if(repeatMode == null)
		{
        	if(this.playlist != null)
        	{
        		repeatMode = this.playlist.getRepeatMode();
        	}
    		else if(this.audioService != null)
    		{
    			repeatMode = this.audioService.getRepeatMode();
    		}
    		else
    		{
    			repeatMode = RepeatMode.OFF;
    		}
		}
		
		return repeatMode;
	}
	
	/**
	 * Returns ShuffleMode.SEQUENTIAL for every playlist built or loaded here.
	 */
	final ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		
    	if(shuffleMode == null)
    	{
        	if(this.playlist != null)
        	{
        		shuffleMode = this.playlist.getShuffleMode();
        	}
    		else if(this.audioService != null)
    		{
    			shuffleMode = this.audioService.getShuffleMode();
    		}
    		else
    		{
    			shuffleMode = ShuffleMode.SEQUENTIAL;
    		}
    	}
    	
		return shuffleMode;
	}
	
    /**
     * Stores the first visible row and the pixel offset of its top edge, which refreshList reads
     * back with setSelectionFromTop; with row 7 first and its top 12 px above the list, it saves
     * listIndex 7 and listTop -12, and an empty list saves a top of 0.
     */
    private void saveListPosition()
    {
        int firstVisibleItem = this.getListView().getFirstVisiblePosition();
        View firstView = this.getListView().getChildAt(0);
        int firstItemTop = (firstView == null ? 0 : firstView.getTop()); 
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putInt("listIndex", firstVisibleItem);
                editor.putInt("listTop", firstItemTop);
                editor.commit();
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the playlist matches the one the
     * service holds; prev, next and the receivers use it to decide whether the service acts.
     */
    final boolean isPlayingPlaylist()
    {
        boolean result = false;

        if(this.audioService != null)
        {
            if(this.playlist != null)
            {
                result = this.playlist.matches(this.audioService.getPlaylist()); 
            }
        }

        return result;
    }

	/**
	 * Assumes a phone when no TelephonyManager is returned; only PHONE_TYPE_NONE gives false.
	 */
	private boolean isPhoneDevice()
	{
		boolean isPhoneDevice = true;

		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			if(phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				isPhoneDevice = false;
			}
		}

		return isPhoneDevice;
	}
    
    /**
     * Prefers the service's now-playing text, ignoring the no_track placeholder and adding the URI
     * for shareable items; otherwise describes the playlist's current item; with neither, shares
     * "listening to" plus the action bar title.
     */
    private Intent createShareIntent()
    {
    	Intent shareIntent = null;
    	
        String trackDescription = "";
        if(this.audioService != null && this.audioService.hasNowPlaying())
        {
            String title = this.audioService.getNowPlayingText();
            AudioItem audioItem;

            // If the title is empty or the placeholder but the item is shareable, the text is just
            // the URI.
            if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
            {
                trackDescription = getString(R.string.listening_to, title);
            }
            
            audioItem = this.audioService.getCurrentItem();
            if(audioItem != null && audioItem.shareWithUri())
            {
                if(trackDescription.length() > 0)
                {
                    trackDescription += " ";
                }
                
                trackDescription += audioItem.getUri();
            }
        }
        else if(this.playlist != null && this.playlist.getCurrentIndex() != -1)
        {
            trackDescription = this.getTrackDescription(this.playlist.getCurrentItem());
        }
        
        if(trackDescription.length() == 0)
        {
            trackDescription = this.getString(R.string.listening_to, ActionBarHelper.getTitleText(this, this.themeResId));
        }
        
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
        
        return shareIntent;
    }

    /**
     * Before onCreateOptionsMenu has run there is no refresh item, so the request is remembered
     * and replayed when the menu is built.
     */
    private void showProgress()
    {
        if(this.refreshMenuItem != null)
        {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
        }
        else
        {
            this.startProgressWhenReady = true;
        }
    }
    
    final void hideProgress()
    {
        if(this.refreshMenuItem != null)
        {
            this.refreshMenuItem.setActionView(null);
        }
        
        // The pending flag is cleared even without a menu item, so a request made before the menu
        // existed is dropped.
        this.startProgressWhenReady = false;
    }
    
    /**
     * The intent carries only the file name; the playlist itself goes to the manager through its
     * static holder.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("com.app.tonosdellamada.Audio39013.PlaylistManager.action.SAVE", null, this, Audio39013_PlaylistManager.class);
        intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME", "Audio39013_playlist.json");
        Audio39013_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            int id = v.getId();

            // Play asks for the playlist's current index, or 0 without a playlist; PLAYER_TYPE 1
            // matches the value sent in the onStart bind.
            if(id == R.id.play)
            {
                if(this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.refresh();
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = (this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.app.tonosdellamada.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.app.tonosdellamada.extra.PLAYER_TYPE", 1);
                    this.startService(intent);
                }
            }
            else if(id == R.id.pause)
            {
                if(this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if(id == R.id.stop)
            {
                if(this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if(id == R.id.prev)
            {
                // When the service plays this playlist it steps tracks itself; otherwise only the
                // playlist cursor moves and the rows are redrawn to show the new selection.
                if(this.isPlayingPlaylist())
                {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else
                {
                    if(this.playlist != null)
                    {
                        this.playlist.previous();
                        BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.next)
            {
                if(this.isPlayingPlaylist())
                {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else
                {
                    if(this.playlist != null)
                    {
                        this.playlist.next(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.indicator_shuffle_box)
            {
                // Shuffle is not applied: the mode stays as it is.
            }
            else if(id == R.id.indicator_repeat_box)
            {
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                // showing a toast for the new mode.
                RepeatMode currentMode = this.getRepeatMode();
                
                switch(currentMode)
                {
                    case OFF :
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default :
                        break;
                }
            }
        }
    }
    
    /**
     * The menu item id is the list row and the group id chooses the action; groups 1 to 4 are the
     * entries built in onCreateContextMenu. An id of -1 or an unknown group goes to the
     * superclass, and any handled group returns true even when its enable flag is false.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
    	boolean result = false;
    	
    	int id = item.getItemId();
    	
    	if(id != -1)
    	{
            // Row 3 with an offset of 0 acts on playlist index 3; the offset was not added when
            // the menu ids were created.
            int position = id + this.playlistOffset;

            switch(item.getGroupId())
            {
                case 1 :
                    if(this.ringtoneMenuEnabled)
                    {
                        this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2 :
                    if(this.notificationMenuEnabled)
                    {
                        this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3 :
                    if(this.alarmMenuEnabled)
                    {
                        this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4 :
                    if(this.shareMenuEnabled)
                    {
                        String trackDescription = "";
                        AudioItem audioItem;
                        Intent intent = null;

                        if(this.playlist != null)
                        {
                            audioItem = this.playlist.getItem(position);

                            if(audioItem != null)
                            {
                                trackDescription = this.getTrackDescription(audioItem);
                                
                                if(trackDescription.length() == 0)
                                {
                                    trackDescription = this.getString(R.string.listening_to, ActionBarHelper.getTitleText(this, this.themeResId));
                                }
                                
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null)
                        {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6 :
                    if(this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(position);
                        
                        if(audioItem != null)
                        {
                            audioItem.getTrackType().isLiveStream();
                            
                            this.trackInfoItem = audioItem;
                            // Dialog 3 is the progress dialog; preparing it starts the metadata
                            // lookup for trackInfoItem.
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11 : /* Cache and play. */
                {
                    if(this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(position);
                    
                        // Live streams and items that are not downloadable are ignored; a bound
                        // cache service downloads directly, otherwise an intent with AUTOPLAY true
                        // starts the service.
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
                        {
                            if(this.audioCacheService != null)
                            {
                                this.audioCacheService.download(audioItem.getUri(), false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.app.tonosdellamada.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.app.tonosdellamada.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.app.tonosdellamada.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                }
                break;
                case 12 : /* Cache only. */
                {
                    if(this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(position);
                    
                        // Same checks as cache-and-play, but the download does not start playback
                        // afterwards.
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
                        {
                            if(this.audioCacheService != null)
                            {
                                this.audioCacheService.download(audioItem.getUri(), false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.app.tonosdellamada.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.app.tonosdellamada.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.app.tonosdellamada.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                }
                break;
                case 13 : /* Cancel download. */
                {
                    if(this.playlist != null)
                    {
                        AudioCacheService cacheService = this.audioCacheService;
                        
                        // Cancelling needs the bound service; with none bound the request is
                        // dropped.
                        if(cacheService != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(position);
                        
                            if(audioItem != null)
                            {
                                cacheService.cancelDownload(audioItem.getUri());
                            }
                        }
                    }
                }
                break;
                case 14 :
                {
                    this.playTrack(position);
                }
                break;
                case 15 :
                {
                    this.playTrack(position);
                }
                break;
                case 16 : /* Pause. */
                {
                    // Pause is sent only when the service plays this playlist and the chosen row
                    // is its current item.
                    boolean isOurPlaylist = false;
                    boolean isSameItem = false;
                    
                    if(this.audioService != null && this.playlist != null)
                    {
                        isOurPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                        if(isOurPlaylist)
                        {
                            isSameItem = this.playlist.isCurrent(position);
                        }
                    }

                    if(isOurPlaylist && isSameItem)
                    {
                        this.audioService.refresh();
                        this.audioService.setAutoplay(false);

                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
                case 17 : /* Stop. */
                {
                    // Same checks as pause, so stopping from a row never stops a different track.
                    boolean isOurPlaylist = false;
                    boolean isSameItem = false;

                    if(this.audioService != null && this.playlist != null)
                    {
                        isOurPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                        if(isOurPlaylist)
                        {
                            isSameItem = this.playlist.isCurrent(position);
                        }
                    }

                    if(isOurPlaylist && isSameItem)
                    {
                        this.audioService.refresh();
                        this.audioService.setAutoplay(false);

                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
                case 18 :
                {
                    // For the playing item the service's current item is cleared first; in both
                    // cases the saved progress for the item key is reset to 0 when the cache
                    // service is bound, and the rows are redrawn.
                    if(this.audioService != null && this.playlist != null)
                    {
                        boolean refreshList = false;
                        boolean isOurPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                        boolean isSameItem = false;

                        if(isOurPlaylist)
                        {
                            isSameItem = this.playlist.isCurrent(position);
                        }

                        if(isOurPlaylist && isSameItem)
                        {
                            this.audioService.refresh();
                            this.audioService.setAutoplay(false);
                            this.audioService.clearCurrent();
                            
                            if(this.audioCacheService != null)
                            {
                                this.audioCacheService.setProgress(this.playlist.getItemKey(position), 0);
                            }
                            
                            refreshList = true;
                        }
                        else if(this.audioCacheService != null)
                        {
                            this.audioCacheService.setProgress(this.playlist.getItemKey(position), 0);
                            refreshList = true;
                        }
                        
                        if(refreshList)
                        {
                            BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case 19 : /* Delete from cache. */
                {
                    if(this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(position);

                        if(audioItem != null)
                        {
                            // A bound cache service deletes directly; otherwise the same request
                            // goes out as a DELETE intent.
                            if(this.audioCacheService != null)
                            {
                                this.audioCacheService.deleteCachedFile(audioItem.getUri());
                            }
                            else
                            {
                                Intent intent = new Intent("com.app.tonosdellamada.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.app.tonosdellamada.extra.FROM_URI", audioItem.getUri());
                                this.startService(intent);
                            }
                        }
                    }
                }
                break;
                default :
                    return super.onContextItemSelected(item);
            }

            result = true;
        }
        else
        {
        	result = super.onContextItemSelected(item);
        }
    	
    	return result;
    }
    
    /**
     * Restores the track-info and progress fields from any saved state, then gets a playlist: when
     * the manager is idle an expandable set is loaded from JSON and a fixed set is built and shown
     * at once; when the manager is still busy from an earlier instance no new request is made.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);

        if(this.themeResId == -1)
        {
            this.themeResId = ActionBarHelper.getThemeMode(this);
        }
        
        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null)
        {
            ActionBarHelper.configure(actionBar,
                    false,
                    themeHelper.getStyle(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, this.themeResId);            
        }

        ListView listView = this.getListView();

        this.registerForContextMenu(listView);
        
        this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
        if(this.backgroundImage != null)
        {
            ImageLoader.loadImage(this.backgroundImage, this.getResources(), R.drawable.audio39013_background_image);
        }
        
        boolean forceRefresh = false;
        
        if(savedInstanceState != null)
        {
            // Saved state exists only after recreation; a fresh start keeps the field defaults.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

        	// A non-null item means a track-info fetch was under way, which forces a zero-age
        	// playlist load below.
        	forceRefresh = (this.trackInfoItem != null);
        	
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            
            if(this.statusText != null)
            {
                this.setTrackTitle(statusText);
            }
            
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        /*
         * We assume here that we don't need to restore the selection.
         */
        this.needsSelectionRestore = false;
        
        if(!Audio39013_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The result decides between the manager path with a refresh item and a playlist built
            // in place.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39013_track_types, R.array.Audio39013_track_files);

            if(this.playlistExpandable)
            {
                /*
                 * Load the saved playlist. The maximum age is one day,
                 * or zero if track info was showing or being fetched.
                 */
                this.needRefreshAction = true;
                this.loadPlaylist((this.showingTrackInfo || forceRefresh ? 0L : 60L * 60L * 24L * 1000L));
            }
            else
            {
                this.playlist = new PlaylistExpander(this)
                    .setName("Audio39013/playlist_340641_365353_39013")
                    .setTracks(this, R.array.Audio39013_track_files, R.array.Audio39013_track_titles,
                        R.array.Audio39013_track_descriptions, R.array.Audio39013_track_types)
                    .setTrigger(PlaylistTrigger.MANUAL)
                    .setShuffleMode(this.getShuffleMode())
                    .setRepeatMode(this.getRepeatMode())
                    .setOwnerClass(this.getClass().getName())
                    .build();

                this.refreshList(listView);
            }
        }
        else
        {
            // After recreation the saved flags are kept; on a fresh start while the manager is
            // busy they are recomputed from the resources.
            if(savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio39013_track_types, R.array.Audio39013_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // Reattaches the refresh spinner to an expansion started by an earlier instance; its
            // PLAYLIST_EXPANDED broadcast will hide it.
            if(Audio39013_PlaylistManager.isExpanding(this))
            {
                this.showProgress();
            }
        }
       
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        ActivityHooks.onCreate(this, (LinearLayout)this.findViewById(R.id.contentLayout));
        StartupHelper.init(this);
        
        // Baseline rotation for onPause.
        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null)
        {
            this.lastRotation = display.getRotation();
        }
    }

    /**
     * Menu entries use the raw row as their item id; onContextItemSelected adds playlistOffset
     * back. The ringtone entry also needs a phone device, and nothing is added for an invalid
     * index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int position = itemInfo.position + this.playlistOffset;
        
        if(this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            
            if(item != null)
            {
                menu.setHeaderTitle(item.getTitle());
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneMenuEnabled && this.isPhoneDevice())
            {
                menu.add(1, itemInfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            
            if(this.notificationMenuEnabled)
            {
                menu.add(2, itemInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if(this.alarmMenuEnabled)
            {
                menu.add(3, itemInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if(this.shareMenuEnabled)
            {
                menu.add(4, itemInfo.position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill the fields
     * each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        
        switch(id)
        {
            case 0 : /* About. */
            {
                dialog = AboutDialogFactory.createAboutDialog(this);
            }
            break;
            case 2 : /* Show track info. */
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogClickListenerB(this))
                    .setOnCancelListener(new DialogCancelListenerB(this))
                    .create();
            }
            break;
            case 3 : /* Getting track info. */
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new TrackInfoCancelListenerB(this));
            }
            break;
            default :
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * The share intent is built once when the menu is created, so it reflects the track at that
     * moment; the refresh item is captured only when needRefreshAction is set, and a pending
     * progress request is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        
        if(this.shareActionEnabled)
        {
            MenuItem shareMenuItem;

            shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null)
            {
                ShareActionProvider actionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
                
                if(actionProvider != null)
                {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = this.createShareIntent();
                    actionProvider.setShareIntent(shareIntent);
                }
            }
        }
        else
        {
        	menu.removeItem(R.id.share);
        }
        
        inflater.inflate(R.menu.default_options_menu, menu);

        if(this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if(this.startProgressWhenReady)
            {
                this.showProgress();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);        
    }

    /**
     * Stops playback unless the activity is being recreated for a configuration change, cancels a
     * running metadata task and releases the background image drawables.
     */
    @Override
    protected void onDestroy()
    {
        ActivityHooks.onDestroy(this);
        super.onDestroy();
        
        if(this.audioService != null && !this.configurationChanging && this.audioService.isPlaying())
        {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        
        if(this.pendingLoadTask != null)
        {
            this.pendingLoadTask.cancel(true);
            this.pendingLoadTask = null;
        }
        
        this.trackInfoItem = null;
        this.audioService = null;

        if(this.backgroundImage != null)
        {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    /**
     * Negative indexes are ignored; any other row starts that track.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        int index = position + this.playlistOffset;

        if(index >= 0)
        {
            this.playTrack(index);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Refresh saves the scroll position before expanding so refreshList can return to it; the
     * shuffle items and the repeat items without a playlist are not handled here and fall through
     * to ActionBarHelper and then the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch(item.getItemId())
        {
            case R.id.stop :
                if(this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh :
                this.saveListPosition();
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.share :
                startActivity(this.createShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on :
            {
                handled = false;
            }
            break;
            case R.id.shuffle_mode_off :
            {
                handled = false;
            }
            break;
            case R.id.repeat_mode_off :
                if(this.playlist != null)
                {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single :
                if(this.playlist != null)
                {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all :
                if(this.playlist != null)
                {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.goto_current_track :
                if(this.playlist != null)
                {
                	// Selects the playing row when the service plays this playlist.
                	if(this.isPlayingPlaylist() && this.playlist.getCurrentIndex() != -1)
                	{
                		// The playlist index is turned back into a list row by subtracting the
                		// offset.
                		this.getListView().setSelection(this.playlist.getCurrentIndex() - this.playlistOffset);
                		handled = true;
                		break;
                	}
                }
                
                // Reached when there is no playlist, the service plays another playlist, or no
                // index is current.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default :
                handled = false;
        }

        if(!handled)
        {
        	handled = (ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item)); 
        }
        
        return handled;
    }

    /**
     * Stops playback only when the rotation matches the one read in onCreate; with rotation 0 at
     * creation and 1 now, the pause is treated as a rotation and playback continues. It then saves
     * the scroll position and clears the configuration-change flag.
     */
    @Override
    protected void onPause()
    {
        ActivityHooks.onPause(this);
        super.onPause();
        
        if(this.audioService != null && this.audioService.isPlaying())
        {
            WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if(display != null)
            {
                int newRotation = display.getRotation();

                /*
                 * Only stop if we're not rotating, otherwise leave 
                 * everything as is.
                 */
                if(this.lastRotation == newRotation)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
        }

        this.saveListPosition();
        this.configurationChanging = false;
    }

    /**
     * Dialog 2 shows a field's heading, line and text only when the value is non-empty, with a
     * placeholder for a missing title; dialog 3 starts an async metadata lookup whose callback
     * receives the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if(id == 2)
        {
            if(this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                
                if(titleText != null)
                {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                    {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    
                    if(artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    
                    if(artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);

                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    
                    if(albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    
                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    
                    if(albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);

                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    
                    if(yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    
                    if(yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    
                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    
                    if(shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);

                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    
                    if(descriptionText != null)
                    {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // Scrolling is posted so it runs after the dialog has laid out the new
                            // description text.
                            scrollView.post(new ScrollToEndRunnableB(this, scrollView));
                        }
                    }
                }
                else
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    
                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    
                    if(descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == 3)
        {
            AudioItem item = this.trackInfoItem;

            if(item != null)
            {
                // Live streams are queried remotely by URI, asset tracks through an asset file
                // descriptor, and other tracks by a local lookup on the URI.
                if(item.getTrackType().isLiveStream())
                {
                    this.trackInfoItem = item;
                    StreamMetadataCallback callback = new StreamMetadataCallback(this, item);
                    RemoteFetchTask remoteTask = new RemoteFetchTask(callback); 
                    pendingLoadTask = remoteTask;
                    remoteTask.execute(item.getUri());
                }
                else
                {
                    this.trackInfoItem = item;

                    TrackInfoCallbackB callback = new TrackInfoCallbackB(this, item);

                    if(item.isAsset())
                    {
                        MetadataLoader metadataLoader = new MetadataLoader(callback);
                        pendingLoadTask = metadataLoader;

                        try
                        {
                            String fileName = item.getUri();
                            String folder = this.playlist != null ? this.playlist.getFolder() : null;
                            String filePath;

                            // Folder "sounds" and file "a.mp3" give "sounds/a.mp3"; a null or
                            // empty folder uses the file name alone.
                            if(folder != null && !"".equals(folder))
                            {
                                filePath = folder + "/" + fileName;
                            }
                            else
                            {
                                filePath = fileName;
                            }

                            AssetFileDescriptor assetDescriptor = this.getAssets().openFd(filePath);
                            metadataLoader.execute(assetDescriptor);
                        }
                        catch(IOException e)
                        {
                            // When the asset cannot be opened, the task and item are cleared and
                            // the failure is reported through a posted runnable instead of the
                            // loader's callback.
                            e.printStackTrace();

                            pendingLoadTask = null;
                            trackInfoItem = null;

                            if(this.handler != null)
                            {
                                this.handler.post(new TrackInfoRunnableB(this, item));
                            }
                        }
                    }
                    else
                    {
                        LocalInfoTask localTask = new LocalInfoTask(callback); 
                        pendingLoadTask = localTask;
                        localTask.execute(item.getUri());
                    }
                }
            }
            else if(this.handler != null)
            {
                // With no item there is nothing to look up, so the failure runnable is posted
                // straight away.
                this.handler.post(new UnableToGetInfoRunnableB(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The off item is checked by default; ONE_TRACK selects the single-track item.
        int subItemId = R.id.repeat_mode_off;
        
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeItem != null)
        {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if(subMenu != null)
            {
                RepeatMode repeatMode = this.getRepeatMode();

                switch(repeatMode)
                {
                    case ONE_TRACK :
                        subItemId = R.id.repeat_mode_single;
                        break;
                    default :
                        break;
                }
                
                MenuItem repeatMenuItem = subMenu.findItem(subItemId);
                if(repeatMenuItem != null)
                {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable sets, reads the status the manager persisted: EXPANDED rebuilds the playlist,
     * SAVED reloads it with a one-day maximum age, and any other status leaves it unchanged.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if(this.playlistExpandable)
        {
            ActivityHooks.onRestart();
            ErrorType playlistStatus = Audio39013_PlaylistManager.readStatus(this);

            if(playlistStatus == ErrorType.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if(playlistStatus == ErrorType.SAVED)
            {
                this.loadPlaylist(60L * 60L * 24L * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
        // Kept only until onResume applies it to the list.
        this.listState = state.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(this.listState != null)
        {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }
        
        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        /*
         * Marks that the activity is being recreated for a
         * configuration change, so playback is not stopped.
         */
        this.configurationChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // Also stored in the field, where onResume will apply it once.
        this.listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        
        // Stored only when non-null, so its absence tells onCreate that no fetch was under way.
        if(this.trackInfoItem != null)
        {
        	outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        
        if(this.showingTrackInfo && this.trackInfoView != null)
        {
            View contentView = this.trackInfoView.findViewById(R.id.scrollview);
            if(contentView != null)
            {
                this.trackInfoScrollY = contentView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player with a soundboard START intent only if no bind is active or pending, binds
     * the cache service on every start, and registers each receiver only when its field is null,
     * matching the unregistration in onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityHooks.onStart(this);
        ActionBarHelper.applyThemeMode(this.getSupportActionBar(), this.themeResId);
        
        this.playerType = PodcastPreferences.getStreamingMode(this);
        
       	if(!this.bound && !this.bindRequested)
       	{
       	     this.bindRequested = true;

        	 Intent intent = new Intent("com.app.tonosdellamada.soundboard.action.START", null, this, SoundboardService.class);
            
        	 intent.putExtra("com.app.tonosdellamada.extra.PLAYER_TYPE", 1);
        	 
        	 this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
       	}
        // Bind the activity to the audio cache service; onStop unbinds it.
        this.bindService(new Intent(this, AudioCacheService.class), this.soundboardConnection, Context.BIND_AUTO_CREATE);

        /* 
         * The receivers are registered here and unregistered in onStop().
         */
        if(this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.app.tonosdellamada.broadcast.STATE_CHANGED");
            filter.addAction("com.app.tonosdellamada.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.app.tonosdellamada.broadcast.POSITION_CHANGED");
            filter.addAction("com.app.tonosdellamada.broadcast.TRACK_CHANGED");
            filter.addAction("com.app.tonosdellamada.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio39013_AudioServiceReceiver(this);

            if(this.audioServiceReceiver != null)
            {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.app.tonosdellamada.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.app.tonosdellamada.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new Audio39013_SetRingtoneReceiver(this);

            if(this.setRingtoneReceiver != null)
            {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.app.tonosdellamada.Audio39013.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.app.tonosdellamada.Audio39013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.app.tonosdellamada.Audio39013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.app.tonosdellamada.Audio39013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.app.tonosdellamada.Audio39013.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio39013_PlaylistManagerReceiver(this);

            if(this.playlistManagerReceiver != null)
            {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters the receivers and drops cached views, so
     * lookups start over after a restart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        if(this.playlistExpandable && !Audio39013_PlaylistManager.isSavingOrExpanding(this))
        {
            this.savePlaylist();
        }

        if(this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        
        if(this.bound)
        {
            this.unbindService(this.playerConnection);
            this.bound = false;
            this.bindRequested = false;
        }
        // Unbound without a check because onStart binds this connection every time.
        this.unbindService(this.soundboardConnection);
        this.pendingStart = false;
        this.audioCacheService = null;

        if(this.audioServiceReceiver != null)
        {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null)
        {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null)
        {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;

        this.hideProgress();
        ActivityHooks.onStop(this);
    }

    /**
     * Called when the user leaves through Home or a similar action; playback stops unless a
     * configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint()
    {
        if(this.audioService != null && !this.configurationChanging && this.audioService.isPlaying())
        {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
    }
}
