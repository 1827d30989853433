/*
 * Shows one playlist as a list, plays tracks through a bound player service, and lets the user set
 * a track as ringtone, notification or alarm sound, share it, cache it or view its details. An
 * expandable playlist is loaded or expanded by the Audio39012_PlaylistManager service.
 * Audio39012_PlaylistManagerReceiver installs the broadcast reply into the playlist field, then
 * syncs the service and refreshes the list; otherwise onCreate builds the playlist from resource
 * arrays. onStart binds the player and cache services and registers three receivers, and onStop
 * undoes each step, so the two must stay paired. Playback commands are intents to the service's
 * class, using action strings the service supplies.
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

public class Audio39012
extends SherlockListActivity
implements View.OnClickListener {

    static boolean DEBUG = true;
    
    /**
     * -1 means no theme chosen yet; onCreate then reads it from ActionBarHelper.
     */
    int themeId = -1;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item and stores it in refreshMenuItem; when
     * false the item is removed. It follows playlistExpandable and survives recreation through the
     * saved-state bundle.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu finds the refresh item; showRefreshProgress swaps its action
     * view for a spinner and hideRefreshProgress puts the plain item back.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is requested before the menu exists; onCreateOptionsMenu replays it once
     * the refresh item is found. Saved as StartProgressWhenActionReady so an expansion running
     * across a recreation keeps its spinner.
     */
    private boolean refreshProgressPending;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays; it gates the load in
     * onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    boolean blinkVisible = false;

    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position, so it stays null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is up; when restored as true, onCreate loads the playlist
     * with a zero age limit, and onSaveInstanceState records the scroll offset only then.
     */
    boolean showingTrackInfo;
    /**
     * Values shown in dialog 2; a null or empty value hides that field's heading, line and text.
     * Each is saved and restored under its TrackInfo key.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched: set before showDialog(3), read by onPrepareDialog to
     * start the fetch, and cleared on failure or in onDestroy. Saved as GettingTrackInfo; if it is
     * present on restore, onCreate loads the playlist with a zero age limit.
     */
    AudioItem pendingTrackItem;
    /**
     * The running detail fetch, kept so onDestroy can cancel it; onPrepareDialog sets it to one of
     * three task types, chosen by the kind of item.
     */
    PendingLoadTask infoTask;
    private CacheRefreshTask trackInfoLoader;

    private StreamingMode streamType = StreamingMode.STREAM;
    
    /**
     * Null until onCreate builds it or Audio39012_PlaylistManagerReceiver installs it after a load
     * or expansion, so most methods check it first.
     */
    Playlist playlist;
    /**
     * Added to adapter positions to get playlist indices, and subtracted in the
     * go-to-current-track action to turn an index back into a row.
     */
    private int listOffset;
    /**
     * Cleared in onPause and set in onRetainNonConfigurationInstance, which Android calls after
     * onPause and before onDestroy when the activity is recreated for a configuration change;
     * onDestroy and onUserLeaveHint leave playback running while it is true.
     */
    private boolean retainingInstance;
    /**
     * List scroll state from onRestoreInstanceState, applied in onResume and then nulled so a
     * later resume does not jump back to it.
     */
    private Parcelable savedListState;
    
    /**
     * One toast reused by setRepeatMode, so repeated taps on the repeat box replace its text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * serviceBinding is set before bindService so onStart and playTrack do not bind twice while a
     * connection is pending; onStop unbinds only when serviceBound is true and then clears both
     * flags.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries added in onCreateContextMenu and the matching
     * actions in onContextItemSelected; the ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of wiring its
     * ShareActionProvider.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Null after onDestroy and whenever no player is attached; callers check it directly or go
     * through isPlayingPlaylist, which does.
     */
    AudioService audioService;
    boolean cacheServiceBound;
    /**
     * When null, downloads and deletes fall back to starting AudioCacheService with an intent,
     * cancelling a download does nothing, and isCachedFile returns false.
     */
    AudioCacheService audioCacheService;
    /**
     * Created on the thread that builds the activity, so the failure runnables posted from
     * onPrepareDialog run later on that thread rather than inside the dialog preparation.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Each receiver field is null while its receiver is unregistered; onStart registers it only
     * when null, and onStop unregisters and nulls it, so each registration is paired with one
     * unregister.
     */
    private Audio39012_AudioServiceReceiver audioServiceReceiver;
    private Audio39012_SetRingtoneReceiver ringtoneReceiver;
    private Audio39012_PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * When true, the next updateList call that has both a playlist and a service may start track 0
     * and then clears the flag; onCreate resets it to false.
     */
    boolean initialPlaybackPending;
    
    private static ThemeHelper themeSelector = new ThemeHelper();

    /**
     * Rotation captured in onCreate; onPause compares it with the current rotation, and -1 means
     * no rotation was read.
     */
    private int displayRotation = -1;
    
    AudioCacheStore listLoader;
    
    /**
     * Moved by Audio39012_AudioServiceReceiver on position broadcasts and nulled in onStop, after
     * which those updates are skipped.
     */
    SeekBar seekBar;
    /**
     * Looked up lazily by Audio39012_AudioServiceReceiver the first time a position arrives.
     */
    TextView timeCurrentView;
    /**
     * Cached lookup of the title view; playTrack and onStop null it so setTrackTitle looks it up
     * again in the current layout.
     */
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle; saved as StatusText and shown again by onCreate after
     * recreation.
     */
    private String statusText;
    
    /**
     * Used by onStart and playTrack to bind the player, and by onStop to unbind it.
     */
    private ServiceConnection trackServiceConnection = new PlayerServiceConnectionAlt(this);
    private ServiceConnection cacheServiceConnection = new CacheServiceConnectionAlt(this);
    private CallbackProxy blinkCallback = new CallbackProxy(new BlinkIndicatorRunnableAlt(this));
    
    Runnable refreshRunnable = new PlayerProgressRunnable(this);
    
    /**
     * Kept so onDestroy can drop its drawables.
     */
    private ImageView backgroundImage;
    
    // Builds the "listening to" text for a track: title, details in brackets and, for remote tracks, the URI.
    private String describeItem(AudioItem item) {
        // Returns listening_to formatted with, in order: the title, the details in brackets when
        // any are present, and a space plus the URI when the item asks to share it. Without a
        // title the URI alone is used, and with no item an empty string is passed to the format.
        String text;
        if (item != null) {
            text = item.getTitle();
            if (text != null && text.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are joined with a comma and space in artist, album, year order, skipping
                // empty ones; for example, title Song, artist A, no album and year 1999 gives Song
                // (A, 1999).
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // The URI is appended only in the titled branch; an untitled item already uses the
                // URI as its whole text.
                if (item.shareWithUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.getUri();
                }
            } else {
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    text = item.getUri();
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index, a non-live item
     * and, for the ringtone type only, telephony; the first failure shows a long toast. On success
     * SetRingtoneService is started with the item, the playlist folder and the type, and
     * Audio39012_SetRingtoneReceiver is registered for its result broadcasts.
     */
    private void setAsRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.app.tonosdellamada.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.app.tonosdellamada.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.app.tonosdellamada.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks Audio39012_PlaylistManager to read the saved JSON playlist with an age limit in
     * milliseconds; onCreate passes 0 or one day, and onRestart passes one day.
     * Audio39012_PlaylistManagerReceiver handles PLAYLIST_LOADED and PLAYLIST_NOT_LOADED, and the
     * latter starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.app.tonosdellamada.Audio39012.PlaylistManager.action.LOAD", null, this,
                Audio39012_PlaylistManager.class);
        intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME", "Audio39012_playlist.json");
        intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row and pixel offset saved by saveListPosition, defaulting to row 0 at offset 0.
     */
    void updateList(ListView view) {
        if (view != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio39012));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // Starts track 0 when the service is idle, or when it is paused on a different
            // playlist; because && binds tighter than ||, an idle service plays even if it holds
            // this playlist. The flag is cleared after the first check, whether or not playback
            // started.
            if (initialPlaybackPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isIdle() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                initialPlaybackPending = false;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE so getRepeatMode reads it back; commit writes synchronously before returning.
     * The toast appears only for a non-empty message, so the options menu path, which passes null,
     * stays silent.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        SharedPreferences preferences = getSharedPreferences("com.app.tonosdellamada.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    void setTrackTitle(String text) {
        // Recorded even when the view cannot be found, so onSaveInstanceState still saves the
        // text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    boolean isCachedFile(String uri) {
        // True only when the cache service is attached, the URI is non-empty and a file exists at
        // the cache path the service gives for it.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Moves the playlist's current index first. Then, when the adapter has an item at that index
     * and a service is attached, it hands the playlist to the service and sends the service's play
     * action with TRACK_INDEX. If no connection exists yet it also binds, marking serviceBinding
     * so onStart does not bind again.
     */
    final void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        if ((AudioItem) getListAdapter().getItem(index) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoplay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.app.tonosdellamada.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, trackServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    // Hands the new playlist to the service, keeping the track it is currently on selected.
    void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, the new playlist is handed over unchanged. Otherwise, unless
        // the service's playlist isSameAs the activity's, a non-matching playlist aborts the whole
        // sync, and a matching one has its current index remapped before the service's playback
        // state is restored into it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the service's
                    // current item; otherwise the item is searched for in the new playlist, first
                    // as an item and then by URI. For example, an item that moved from index 3 to
                    // index 5 yields 5, and an item that is absent yields -1.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Find the new index of the same item
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Could not find a matching item, so look for a matching URI
                                currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range is not applied, so the new playlist keeps the
                    // current index it already had.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Playback state is restored both after a remap and in the isSameAs case.
                newPlaylist.restoreState(audioService.getPlaybackState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Throws IllegalArgumentException for anything other than the three RingtoneManager types, so
     * callers must pass one of them.
     */
    private String getRingtoneTypeName(int type) {
        String name;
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Builds a playlist shell with the same name, modes and owner but no tracks, stores it as the
     * manager's current playlist, then sends EXPAND with the ids of the four track arrays, the
     * file name and SAVE_AFTER_EXPANDING. A refresh spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives at Audio39012_PlaylistManagerReceiver.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.app.tonosdellamada.Audio39012.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio39012_PlaylistManager.class);
        Playlist newPlaylist = (new PlaylistExpander(this))
                .setName("Audio39012/playlist_340641_365353_39012")
                .setTrigger(PlaylistTrigger.MANUAL)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(getRepeatMode())
                .setOwnerClass(getClass().getName())
                .build();
        if (newPlaylist != null) {
            // The shell is handed over through the static slot before startService, so the manager
            // already has it when the intent is handled.
            Audio39012_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio39012_track_files);
            intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio39012_track_titles);
            intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio39012_track_descriptions);
            intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio39012_track_types);
            intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME", "Audio39012_playlist.json");
            intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            // When no shell can be built, the list is redrawn from the current playlist instead.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateList(getListView());
        }
    }

    /**
     * Reads the stored REPEAT_MODE name with OFF as the default, so the playlist and service
     * fallbacks run only when preferences are unavailable. valueOf throws for a stored string that
     * is not a RepeatMode name; setRepeatMode stores name().
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.app.tonosdellamada.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    final ShuffleMode getShuffleMode() {
        // The mode starts as SEQUENTIAL, and that is what this returns; the shuffle box and
        // shuffle menu items leave it unchanged.
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getShuffleMode();
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first visible row and its top offset in pixels, which is negative when that row
     * is partly scrolled off; updateList passes both to setSelectionFromTop. Called from onPause
     * and before a refresh expansion.
     */
    private void saveListPosition() {
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        int top = firstChild == null ? 0 : firstChild.getTop();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                editor.putInt("listTop", top);
                editor.commit();
            }
        }
    }

    /**
     * True only when a service is attached and its playlist matches this activity's; this decides
     * whether prev and next go to the service and whether Audio39012_AudioServiceReceiver reacts
     * at all.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        // When no TelephonyManager is returned, telephony counts as present; only PHONE_TYPE_NONE
        // makes this false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Text comes from the service's now-playing text, unless it equals the no_track string, plus
     * the URI for items that share it. Failing that, it uses describeItem on the playlist's
     * current item. The ShareActionProvider keeps the intent built when the menu is created, while
     * the share item builds a fresh one on each tap.
     */
    private Intent createShareIntent() {
        String text = "";
        if (audioService != null && audioService.hasNowPlaying()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.shareWithUri()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = describeItem(playlist.getCurrentItem());
        }
        // An empty text falls back to the screen title wrapped in listening_to.
        String shareText = text.length() == 0
                ? getString(R.string.listening_to, ActionBarHelper.getTitleText(this, themeId)) : text;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            // The progress layout replaces the item's icon until hideRefreshProgress sets the
            // action view back to null.
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        } else {
            // The menu is not ready yet; show the progress once it is created.
            refreshProgressPending = true;
        }
    }

    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Clearing the pending flag as well stops onCreateOptionsMenu from bringing back a spinner
        // for an expansion that has already ended.
        refreshProgressPending = false;
    }

    final void savePlaylist() {
        Intent intent = new Intent("com.app.tonosdellamada.Audio39012.PlaylistManager.action.SAVE", null, this,
                Audio39012_PlaylistManager.class);
        intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME", "Audio39012_playlist.json");
        // The playlist goes through the manager's static slot before startService, so the manager
        // has it when the SAVE intent is handled; the PLAYLIST_SAVED reply is ignored.
        Audio39012_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The hooks run before super, because the default back handling finishes the activity.
        ActivityHooks.onBackPressed(this);

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        
        int id = v.getId();
        // Hands the current playlist to the service and plays its current index, or index 0 when
        // there is no playlist, with PLAYER_TYPE 1 as onStart uses.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.app.tonosdellamada.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.app.tonosdellamada.extra.PLAYER_TYPE", 1);
                startService(i);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, the service moves itself; otherwise only the
            // playlist's current index moves and the list is redrawn to show it.
            if (isPlayingPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle_box) {
        	// Shuffle is not applied: the mode stays as it is.
        } else if (id == R.id.indicator_repeat_box) {
        	// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF, and toasts the
        	// new mode.
        	RepeatMode repeatMode = getRepeatMode();
        	switch (repeatMode) {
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

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id carries the adapter position given in onCreateContextMenu, so listOffset is
        // added here again, and the group id picks the action. onCreateContextMenu adds groups 1
        // to 4; the other groups act the same way whenever an item of theirs is selected, and
        // unknown groups or an id of -1 go to super.
        boolean handled = true;
        int pos = item.getItemId();
        if (pos != -1) {
            int listPos = pos + listOffset;
            AudioItem audioItem;
            int groupId = item.getGroupId();
            switch (groupId) {
            case 1:
                if (ringtoneEnabled == true) {
                    setAsRingtone(listPos, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (notificationEnabled == true) {
                    setAsRingtone(listPos, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (alarmEnabled == true) {
                    setAsRingtone(listPos, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 4:
                // Shares the row's own description rather than going through createShareIntent,
                // falling back to the screen title when it is empty.
                if (shareEnabled == true) {
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(listPos);
                        if (audioItem != null) {
                            String description = describeItem(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, ActionBarHelper.getTitleText(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(listPos);
                    if (audioItem != null) {
                        // Need to get the track info. It can take a long time to load, so use an AsyncTask and
                        // display a progress dialog.
                        pendingTrackItem = audioItem;
                        // showDialog(3) creates the progress dialog, and onPrepareDialog for id 3
                        // starts the fetch from pendingTrackItem.
                        this.showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(listPos);
                    // Non-downloadable items and live streams are skipped; with the cache service
                    // attached the download starts directly, its third argument true as the
                    // AUTOPLAY extra of the fallback intent is.
                    if (audioItem != null && audioItem.isDownloadable() == true && ! audioItem.getTrackType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.getUri(), false, true);
                        } else {
                            // Use the service
                            Intent i = new Intent("com.app.tonosdellamada.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.app.tonosdellamada.extra.FROM_URI", audioItem.getUri());
                            i.putExtra("com.app.tonosdellamada.extra.AUTOPLAY", true);
                            startService(i);
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(listPos);
                    // Same as the previous group, but without autoplay.
                    if (audioItem != null && audioItem.isDownloadable() == true && ! audioItem.getTrackType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.getUri(), false, false);
                        } else {
                            // Use the service
                            Intent i = new Intent("com.app.tonosdellamada.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.app.tonosdellamada.extra.FROM_URI", audioItem.getUri());
                            i.putExtra("com.app.tonosdellamada.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the attached cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(listPos);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.getUri());
                    }
                }
                break;
            case 14:
                // Groups 14 and 15 both play the row.
                playTrack(listPos);
                break;
            case 15:
                playTrack(listPos);
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Acts only when the row is the current track of the playlist the service is
                    // playing, and ignores other rows; group 16 sends pause and group 17 sends
                    // stop.
                    boolean rewind = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(listPos);
                    if (rewind) {
                        audioService.refresh();
                        audioService.setAutoplay(false);
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean fastForward = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(listPos);
                    if (fastForward) {
                        audioService.refresh();
                        audioService.setAutoplay(false);
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // Resets the row's saved progress to 0 in the cache service. For the service's
                    // current track it also clears the service's current item, even without a
                    // cache service. The list is redrawn only when one of these happened.
                    boolean doRestart = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(listPos);
                    boolean doUpdate = false;
                    if (doRestart) {
                        audioService.refresh();
                        audioService.setAutoplay(false);
                        audioService.clearCurrent();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(listPos), 0);
                        }
                        doUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemKey(listPos), 0);
                        doUpdate = true;
                    }
                    if (doUpdate == true) {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(listPos);
                    if (audioItem != null) {
                        // Deletes the cached copy directly when the cache service is attached, or
                        // else through a DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.getUri());
                        } else {
                            // Use the service
                            Intent i = new Intent("com.app.tonosdellamada.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.app.tonosdellamada.extra.FROM_URI", audioItem.getUri());
                            startService(i);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
    @Override
    public void onCreate(Bundle PowerupsInstanceState) {
        // Sets up the layout, theme, context menu and background and restores the track-info and
        // menu state from PowerupsInstanceState. Then it waits on a load already running in the
        // playlist manager, asks the manager to load, or builds a fixed playlist from resources.
        super.onCreate(PowerupsInstanceState);

        setContentView(R.layout.audio_list);

        // Set up the action bar.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeMode(this);
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            ActionBarHelper.configure(bar, false, themeSelector.getStyle(this, "classic"));
            ActionBarHelper.applyTheme(this, bar, themeId);
        }
        
        ListView lv = getListView();
        registerForContextMenu(lv);
        
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio39012_background_image);
        }
        
        boolean needTrackInfo = false;
        
        if (PowerupsInstanceState != null) {
            showingTrackInfo = PowerupsInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackItem = PowerupsInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = PowerupsInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = PowerupsInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = PowerupsInstanceState.getString("TrackInfoArtist");
            trackInfoYear = PowerupsInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = PowerupsInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = PowerupsInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = PowerupsInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = PowerupsInstanceState.getString("StatusText");
            if (statusText != null) {
                // setContentView has already run, so the title view can be found here.
                setTrackTitle(statusText);
            }
            refreshProgressPending = PowerupsInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = PowerupsInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = PowerupsInstanceState.getBoolean("PlaylistIsExpandable");
        }

        initialPlaybackPending = false;
        
        // Is the playlist still being loaded or expanded from a previous run?
        if (Audio39012_PlaylistManager.isLoadingOrExpanding(this)) {
            // A load or expansion already running is not restarted; expandability is recomputed
            // only when no saved state supplied it, and the spinner is requested again when the
            // running job is an expansion.
            if (PowerupsInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39012_track_types, R.array.Audio39012_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio39012_PlaylistManager.isExpanding(this)) {
                // Expansion already in progress, re-show the progress indicator on the refresh action
                showRefreshProgress();
            }
        } else {
            // An expandable playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39012_track_types, R.array.Audio39012_track_files);
            if (playlistExpandable == true) {
                needRefreshAction = true;
                
                // Load either the expanded playlist, if less than a day old, or the default playlist read from assets/res.
                // If loading the expanded playlist fails, PlaylistManagerReceiver will load the default playlist and
                // kick off expansion.
                long maxAge = 0;
                // A zero age limit is passed when an info fetch or the info dialog was in
                // progress; otherwise the limit is 24*60*60*1000 = 86,400,000 ms.
                if (needTrackInfo == true || showingTrackInfo) {
                    // force reload
                } else {
                    // load if less than one day old
                    maxAge = 24 * 60 * 60 * 1000; // milliseconds
                }
                loadPlaylist(maxAge);
            } else {
                // Not an expandable playlist, just load the playlist now.
                playlist = (new PlaylistExpander(this))
                        .setName("Audio39012/playlist_340641_365353_39012")
                        .setTracks(this, R.array.Audio39012_track_files, R.array.Audio39012_track_titles, R.array.Audio39012_track_descriptions, R.array.Audio39012_track_types)
                        .setTrigger(PlaylistTrigger.MANUAL)
                        .setShuffleMode(getShuffleMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwnerClass(getClass().getName())
                        .build();
                updateList(lv);
            }
        }
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        StartupHelper.init(this);
        
        // Remember the rotation so that onPause can tell a rotation apart from leaving the screen.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int thePos = info.position + listOffset;
        if (playlist == null || ! playlist.isValidIndex(thePos)) {
            // Not a valid position
            return;
        }
        AudioItem item = playlist.getItem(thePos);
        if (item != null) {
            menu.setHeaderTitle(item.getTitle());
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony() == true) {
            menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog.OnClickListener clickListener = new DialogClickListener2(this);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, clickListener);
                builder.setOnCancelListener(new DialogCancelListener2(this));
                dialog = builder.create();
                break;
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new TrackInfoCancelListener(this));
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater myInflater = getSupportMenuInflater();
        myInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareMenuEnabled) {
            // Set up the share provider
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider)menuItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Now add the default menu items.
        myInflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);

        super.onDestroy();
        
        if (audioService != null && retainingInstance == false) {
            if (audioService.isPlaying()) {
                // Stop the player unless the activity is being re-created for a configuration change.
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        
        pendingTrackItem = null;

        audioService = null;
        
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int pos = position + listOffset;
        // Negative playlist indices are ignored.
        if (pos >= 0) {
            playTrack(pos);
        }
        super.onListItemClick(l, v, position, id);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
            result = true;
            break;
        case R.id.refresh:
            // Expand the playlist
            saveListPosition();
            expandPlaylist();
            result = true;
            break;
        case R.id.share:
            startActivity(createShareIntent());
            result = true;
            break;
        // The shuffle items are consumed without effect and fall through to ActionBarHelper.
        case R.id.shuffle_mode_on:
            break;
        case R.id.shuffle_mode_off:
            break;
        case R.id.repeat_mode_off:
        	// Ignored without a playlist; the item then falls through to ActionBarHelper and super.
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.OFF, null);
        		result = true;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.ONE_TRACK, null);
        		result = true;
        	}
        	break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.ALL_TRACKS, null);
        		result = true;
        	}
        	break;
        case R.id.goto_current_track:
            // Selects the playing row when the service plays this playlist.
            if (isPlayingPlaylist() && playlist.getCurrentIndex() != -1) {
                // For example, a current index of 7 with listOffset 0 selects row 7.
                getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                result = true;
                break;
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        default:
            break;
        }

        if (result == true) {
            return true;
        }
        return ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
  
        if (audioService != null) {
            if (audioService.isPlaying()) {
                // Stop the player when leaving the screen, but not when the display was only rotated.
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    // For example, rotation 0 recorded and 0 now stops playback, while 0 recorded
                    // and 1 now means the screen turned, so playback continues; the list position
                    // is saved either way.
                    if (displayRotation == rotation) {
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
            }
        }

        saveListPosition();
        // Cleared after the checks, so only onRetainNonConfigurationInstance, which runs later
        // during a configuration change, can set it before onDestroy.
        retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo == true && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = (View)trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = (View)trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = (View)trackInfoView.findViewById(R.id.album_heading);
                View albumLine = (View)trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = (View)trackInfoView.findViewById(R.id.year_heading);
                View yearLine = (View)trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = (View)trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = (View)trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll action is posted, so it runs on the main thread after
                            // this preparation returns.
                            scrollView.post(new ScrollToEndRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = pendingTrackItem;
            // Need to get the track info. It can take a long time to load, so use an AsyncTask and
            // display a progress dialog.
            if (item != null) {
                // There are three fetch paths: live streams by URI with RemoteFetchTask, assets by
                // file descriptor with MetadataLoader, and anything else by URI with
                // LocalInfoTask.
                if (item.getTrackType().isLiveStream() == true) {
                    pendingTrackItem = item;
                    StreamInfoCallbackAlt callback = new StreamInfoCallbackAlt(this, item);
                    RemoteFetchTask fetchTask = new RemoteFetchTask(callback);
                    infoTask = fetchTask;
                    fetchTask.execute(item.getUri());
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    if (item.isAsset() == true) {
                        MetadataLoader metadataLoader = new MetadataLoader(callback);
                        infoTask = metadataLoader;
                        try {
                            String url = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // Assets sit under the playlist folder when one is set; for example,
                            // folder sounds and URI a.mp3 open sounds/a.mp3.
                            if (folder != null && ! "".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            metadataLoader.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and
                            // TrackInfoRunnable is posted for the item instead.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        LocalInfoTask localInfoTask = new LocalInfoTask(callback);
                        infoTask = localInfoTask;
                        localInfoTask.execute(item.getUri());
                    }
                }
            } else {
                // With no item to fetch, UnableToGetInfoRunnable is posted instead.
                if (mainHandler != null) {
                    mainHandler.post(new UnableToGetInfoRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
        	SubMenu subMenu = item.getSubMenu();
        	if (subMenu != null) {
        		RepeatMode repeatMode = getRepeatMode();
        		int itemId = R.id.repeat_mode_off;
        		switch (repeatMode) {
        		case ONE_TRACK:
        			itemId = R.id.repeat_mode_single;
        			break;
        		case ALL_TRACKS:
        			itemId = R.id.repeat_mode_all;
        			break;
        		default:
        			break;
        		}
        		item = subMenu.findItem(itemId);
        		if (item != null) {
        			item.setChecked(true);
        		}
        	}
        }
    	
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            ActivityHooks.onRestart();
            ErrorType playlistStatus = Audio39012_PlaylistManager.readStatus(this);
            if (playlistStatus == ErrorType.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == ErrorType.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        savedListState = state.getParcelable("listState");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }
        ActivityHooks.onResume(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);
        
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
            
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is recorded only while the dialog is showing; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onStart(this);

        // Update the action bar style.
        ActionBarHelper.applyThemeMode(getSupportActionBar(), themeId);

        streamType = PodcastPreferences.getStreamingMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent i = new Intent("com.app.tonosdellamada.soundboard.action.START", null, this, SoundboardService.class);
            i.putExtra("com.app.tonosdellamada.extra.PLAYER_TYPE", 1);
            bindService(i, trackServiceConnection, BIND_AUTO_CREATE);
        }
        // Bind the activity to the audio cache service; onStop unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.app.tonosdellamada.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.app.tonosdellamada.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.app.tonosdellamada.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.app.tonosdellamada.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.app.tonosdellamada.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio39012_AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.app.tonosdellamada.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.app.tonosdellamada.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio39012_SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.app.tonosdellamada.Audio39012.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ringtoneFilter.addAction("com.app.tonosdellamada.Audio39012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ringtoneFilter.addAction("com.app.tonosdellamada.Audio39012.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ringtoneFilter.addAction("com.app.tonosdellamada.Audio39012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ringtoneFilter.addAction("com.app.tonosdellamada.Audio39012.PlaylistManager.broadcast.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio39012_PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, ringtoneFilter);
            }
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (Audio39012_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        
        // serviceBinding is cleared too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(trackServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        audioCacheService = null;
        
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();

        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        // The user is leaving the activity, so stop the player.
        if (audioService != null) {
            if (audioService.isPlaying()) {
                // Not when the activity is only being re-created for a configuration change.
                if (retainingInstance == false) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
        }
    }

}
