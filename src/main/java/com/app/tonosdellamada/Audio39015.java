/*
 * Shows a soundboard playlist in a list, plays its tracks through a bound audio service, and lets
 * the user set a track as ringtone, notification or alarm sound, share it, download it, or view
 * its metadata. The playlist is either built straight from four parallel string-array resources
 * or, when expandable, loaded, expanded and saved by Audio39015_PlaylistManager, whose broadcasts
 * come back through Audio39015_PlaylistManagerReceiver and replace the playlist field. onStart
 * binds the audio and cache services and registers three receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so audioService and audioCacheService are null-checked before use.
 * Repeat mode is stored in shared preferences and pushed to both the playlist and the service.
 * Playback is stopped on leaving, on destroy, and on a pause without rotation, but not during a
 * configuration change.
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

public class Audio39015 extends SherlockListActivity implements View.OnClickListener {

    static boolean DBG = true;

    /**
     * Static, so one helper is shared by every instance of this activity; onCreate asks it for the
     * action bar style.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();

    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Group ids of context menu items: the group selects the action in onContextItemSelected,
     * while the item id carries the list row. onCreateContextMenu adds only the ringtone,
     * notification, alarm and share groups.
     */
    private static final int AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID = 1;
    private static final int AUDIO_CONTEXT_MENU_NOTIFICATION_GROUP_ID = 2;
    private static final int AUDIO_CONTEXT_MENU_ALARM_GROUP_ID = 3;
    private static final int AUDIO_CONTEXT_MENU_SHARE_GROUP_ID = 4;
    private static final int AUDIO_CONTEXT_MENU_GET_TRACK_INFO_GROUP_ID = 6;
    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int AUDIO_CONTEXT_MENU_DOWNLOAD_GROUP_ID = 12;
    private static final int AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int AUDIO_CONTEXT_MENU_PLAY_GROUP_ID = 14;
    private static final int AUDIO_CONTEXT_MENU_REPLAY_GROUP_ID = 15;
    private static final int AUDIO_CONTEXT_MENU_PAUSE_GROUP_ID = 16;
    private static final int AUDIO_CONTEXT_MENU_STOP_GROUP_ID = 17;
    private static final int AUDIO_CONTEXT_MENU_ADVANCE_GROUP_ID = 18;
    private static final int AUDIO_CONTEXT_MENU_DELETE_TRACK_GROUP_ID = 19;

    /**
     * -1 means the theme is not resolved yet; onCreate then reads it from ActionBarHelper.
     */
    int themeMode = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private StreamingMode streamType = StreamingMode.STREAM;

    /**
     * Null until onCreate builds it from resources or the playlist manager receiver assigns a
     * loaded or expanded one.
     */
    Playlist playlist;
    AudioCacheService audioCacheService;
    AudioService audioService;
    AudioCacheStore playlistTask;
    /**
     * Decides whether onCreate asks the manager for the saved JSON playlist or builds it from
     * resources, and gates saving in onStop and reloading in onRestart; kept across recreation in
     * the instance state.
     */
    private boolean playlistExpandable;
    boolean blinkVisible = false;

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it
     * only when null, and onStop unregisters and clears it, which prevents a double registration.
     */
    private Audio39015_AudioServiceReceiver audioServiceReceiver;
    private Audio39015_SetRingtoneReceiver setRingtoneReceiver;
    private Audio39015_PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The feature flags below are checked both when the context menu is built and again when one
     * of its items is handled.
     */
    private boolean shareEnabled = true;

    private boolean shareActionEnabled = true;

    private boolean alarmEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTaskAlt loadTask;

    /**
     * Last text given to setTrackTitle; stored even when the title view is missing so
     * onSaveInstanceState can save it and onCreate can show it again.
     */
    private String statusText;

    /**
     * Builds the share text from the item's tags. Example: title "Song", artist "A", no album,
     * year "2001" gives "Song (A, 2001)", followed by a space and the URI when shareWithUri is
     * set. Without a title the URI alone is used, or an empty string when that is missing too; the
     * result is then formatted into R.string.listening_to.
     */
    private String describeTrack(AudioItem item) {
        String desc;
        if (item != null) {
            desc = item.getTitle();
            if (desc != null && desc.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one tag is non-empty; tags
                // appear in artist, album, year order, joined by ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = desc + " (";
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
                    desc = details + ")";
                }
                // The URI is appended only on the titled branch, since the untitled branch already
                // uses the URI as the whole description.
                if (item.shareWithUri()) {
                    if (desc.length() > 0) {
                        desc = desc + " ";
                    }
                    desc = desc + item.getUri();
                }
            } else {
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    desc = item.getUri();
                } else {
                    desc = "";
                }
            }
        } else {
            desc = "";
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for a ringtone that the device has a phone; the first failure
     * shows a toast and returns. On success SetRingtoneService gets the item, playlist folder and
     * type, and reports back by broadcast to Audio39015_SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range position maps to null so it shares the error toast with a missing item.
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        } else {
            if (item.getTrackType().isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Only the ringtone type needs telephony; notification and alarm sounds are still
            // allowed on devices with no phone.
            if (!isPhoneEnabled() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The folder is passed alongside the item, so the service receives both the item and its
        // playlist folder.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.app.tonosdellamada.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.app.tonosdellamada.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
        intent.putExtra("com.app.tonosdellamada.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Asks the playlist manager service to read Audio39015_playlist.json, passing the age limit in
     * milliseconds; onCreate passes 0 when track info must be restored, otherwise 86400000 (24
     * hours). The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.app.tonosdellamada.Audio39015.PlaylistManager.action.LOAD", null, this,
                Audio39015_PlaylistManager.class);
        intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME", "Audio39015_playlist.json");
        intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * One-shot flag read by bindList: while it is true and the service is bound, bindList may
     * start track 0, then clears it; onCreate resets it to false.
     */
    boolean pendingSelectionRestore;

    /**
     * Creates the adapter on the first call and afterwards swaps the new playlist into the
     * existing adapter, so the list view keeps one adapter across loads and expansions. Called
     * from onCreate, from the manager receiver after a load or expansion, and when expansion
     * fails.
     */
    void bindList(ListView list) {
        if (list == null) {
            return;
        }
        if (getListAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio39015);
            setListAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position written by saveListPosition; with nothing saved, both
        // values default to 0 and the list starts at the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            int listTop = prefs.getInt("listTop", 0);
            getListView().setSelectionFromTop(listIndex, listTop);
        }

        if (pendingSelectionRestore && playlist != null && audioService != null) {
            boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());
            // Starts the first track when the service is idle, or when it is paused on a different
            // playlist; a pause on this same playlist is left alone.
            if (audioService.isIdle() || (audioService.isPaused() && !isPlayingPlaylist)) {
                playTrack(0);
            }
            pendingSelectionRestore = false;
        }
    }

    /**
     * Writes the mode to the service, the playlist and the shared preferences file that
     * getRepeatMode reads, so all three agree. commit writes synchronously before the toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        SharedPreferences prefs = getSharedPreferences("com.app.tonosdellamada.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        // A null or empty message, as passed from the options menu, skips the toast; a single
        // Toast is reused so rapid taps on the repeat box replace its text instead of queueing
        // several toasts.
        if ((message != null) && (message.length() > 0)
                && ((message != null) && (message.length() > 0))) {
            if (statusToast == null) {
                statusToast = Toast.makeText(Audio39015.this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    // Shows the playback time in the current time label.
    void showCurrentTime(String time) {
        // The view is looked up once and cached; if the layout has no such view the time is
        // dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * playTrack and onStop clear trackTitleView, which forces a fresh lookup here on the next
     * call.
     */
    void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * cache path the service maps it to.
     */
    boolean isTrackCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Takes a playlist index, not a list row; onListItemClick adds listOffset first. The current
     * index is set before anything else, so without a bound service only the cursor moves. With
     * the service, the playlist is handed over with autoplay off and a play intent carries
     * TRACK_INDEX; if not yet bound, the same intent is also used to bind.
     */
    final void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Requires that bindList has already set the adapter, since the item is read through
        // getListAdapter.
        AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoplay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.app.tonosdellamada.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Cleared so the next setTrackTitle looks the title view up again.
            trackTitleView = null;
            if (!bound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Brings the service's playlist position and state over to a freshly loaded playlist.
    void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Once the service has a playlist, newPlaylist receives the service's playback
                // state below and the service is switched to it.
                Playlist.prepare();
                // When the service already holds the activity's current playlist object, the index
                // mapping is skipped and only the state is copied.
                if (!current.isSameAs(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        // The service plays some other playlist, so it is left untouched and not
                        // switched to newPlaylist.
                        return;
                    }
                    // The service's index is trusted only if it still points at the now-playing
                    // item; otherwise that item is looked up in newPlaylist, first as an item,
                    // then by URI. Example: service index 3 while the playing item sits at 5 in
                    // the new list gives position 5; no playing item gives -1, and an invalid
                    // position leaves the new playlist's index unchanged.
                    int position = current.getCurrentIndex();
                    if (position == -1
                            || !AudioItem.isSame(current.getItem(position), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            position = newPlaylist.indexOf(nowPlayingItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(nowPlayingItem.getUri());
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                newPlaylist.restoreState(audioService.getPlaybackState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException,
     * and setRingtone only passes the three handled types.
     */
    private String getTypeLabel(int ringtoneType) {
        String typeStr = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStr = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStr = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStr = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeStr;
    }

    /**
     * Builds a playlist shell with the fixed name, manual trigger, current shuffle and repeat
     * modes and this class as owner, and stores it as the manager's shared current playlist. The
     * intent sends the resource ids of the four parallel track arrays and asks for the result to
     * be saved to the JSON file. The spinner shows until the receiver sees PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.app.tonosdellamada.Audio39015.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio39015_PlaylistManager.class);

        Playlist currentPlaylist = new PlaylistExpander(this)
                .setName("Audio39015/playlist_340641_365353_39015")
                .setTrigger(PlaylistTrigger.MANUAL)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(getRepeatMode())
                .setOwnerClass(this.getClass().getName()).build();
        if (currentPlaylist != null) {
            // The receiver later reads the expanded playlist back with getCurrentPlaylist, so it
            // must be stored here before the service starts.
            Audio39015_PlaylistManager.setCurrentPlaylist(currentPlaylist);
            intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio39015_track_files);
            intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio39015_track_titles);
            intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio39015_track_descriptions);
            intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio39015_track_types);
            intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME", "Audio39015_playlist.json");
            intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            // When no shell could be built, the list is rebound to whatever playlist the activity
            // already holds.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindList(getListView());
        }
    }

    /**
     * Reads the mode name saved by setRepeatMode, defaulting to OFF when none is stored; valueOf
     * throws IllegalArgumentException if the stored name matches no constant. The playlist and
     * service are consulted only if the preferences are unavailable.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.app.tonosdellamada.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode
                    .valueOf(prefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name()));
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
     * Saves the first visible row and the pixel offset of its top edge, or 0 when the list has no
     * children, for bindList to restore. Example: row 7 scrolled 12 px up saves listIndex 7 and
     * listTop -12.
     */
    private void saveListPosition() {
        int index = getListView().getFirstVisiblePosition();
        View topView = getListView().getChildAt(0);
        int top = (topView == null) ? 0 : topView.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                editor.commit();
            }
        }
    }

    Runnable playlistRunnable = new ProgressUpdateRunnable(this);

    /**
     * onStop unbinds audioServiceConnection only while this is true; together with bindRequested
     * it keeps onStart and playTrack from binding twice.
     */
    boolean bound = false;

    /**
     * Item whose metadata DIALOG_GETTING_TRACK_INFO fetches; saved as a Parcelable so a recreated
     * activity can resume the fetch, and cleared when fetching fails or on destroy.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * Whether the refresh action stays in the options menu; set when the playlist is expandable
     * and kept across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it once the item is found.
     */
    private boolean refreshProgressPending;

    /**
     * Bundle keys written by onSaveInstanceState and read back by onCreate.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Key in the shared preferences file that setRepeatMode writes and getRepeatMode and
     * onPrepareOptionsMenu read.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    boolean serviceStopFlag;

    /**
     * True when the service's playlist matches this activity's playlist; prev and next go through
     * the service only then, and the audio service receiver ignores broadcasts otherwise.
     */
    final boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Set in onRetainNonConfigurationInstance, which the framework calls before onDestroy on a
     * configuration change, so onDestroy and onUserLeaveHint leave playback running then; onPause
     * clears it.
     */
    private boolean configChanging;

    /**
     * The track info fields below hold what DIALOG_TRACK_INFO shows and are saved and restored
     * across recreation; a null or empty field hides its row.
     */
    boolean showingTrackInfo;

    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState from the live
     * scroll view.
     */
    int trackInfoScrollY;

    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState; null until
     * the dialog is first created.
     */
    private View trackInfoView;

    /**
     * The metadata task started by onPrepareDialog; onDestroy cancels it.
     */
    PendingLoadTask trackInfoTask;

    private CallbackProxy blinkCallback = new CallbackProxy(new BlinkIndicatorRunnable(this));

    /**
     * Cached lazily here and by Audio39015_AudioServiceReceiver, which writes the elapsed time
     * into it.
     */
    TextView currentTimeView;

    /**
     * Moved by POSITION_CHANGED broadcasts; cleared in onStop, and the receiver skips position
     * updates while it is null.
     */
    SeekBar seekBar;

    private TextView trackTitleView;

    private ImageView backgroundImage;

    private Toast statusToast = null;

    /**
     * onPrepareDialog posts dialog-switching runnables here so they run after the current dialog
     * preparation returns.
     */
    private final Handler handler = new Handler();

    private ServiceConnection audioServiceConnection = new AudioServiceConnection3(this);

    private ServiceConnection soundboardServiceConnection = new CacheServiceConnection2(this);

    /**
     * Set before bindService is called so onStart does not issue a second bind while one is
     * pending; cleared with bound in onStop.
     */
    private boolean bindRequested = false;

    /**
     * List view state read in onRestoreInstanceState and applied once in onResume, after the
     * adapter may have been set, then dropped.
     */
    private Parcelable listState;

    /**
     * Added to a list row position to get a playlist index, and subtracted again when selecting
     * the current track.
     */
    private int listOffset;

    /**
     * Display rotation at creation; onPause stops playback only when the rotation is unchanged, so
     * rotating the screen does not stop the track.
     */
    private int initialRotation = -1;

    /**
     * Found in onCreateOptionsMenu only when the refresh action is kept; null otherwise or before
     * the menu exists.
     */
    private MenuItem refreshMenuItem;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The hooks run before the default back handling finishes the activity.
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play sends the current index (0 without a playlist) and PLAYER_TYPE 1; pause and stop just
     * send the service action. Prev and next go through the service when it plays this playlist,
     * and otherwise only move the local cursor and redraw the list. The repeat box cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF with a toast for each.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.app.tonosdellamada.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.app.tonosdellamada.extra.PLAYER_TYPE", 1);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Without the service playing this list, the cursor moves and the list redraws to
                // highlight the new row, but nothing starts playing.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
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
    }

    /**
     * The item id holds the list row set in onCreateContextMenu, and listOffset turns it into a
     * playlist index; the group id picks the action. Items with id -1 and unknown groups go to the
     * superclass, and each handled group returns true even when its checks made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = false;
        int index = item.getItemId();
        if (index != -1) {
            index += listOffset;
            int groupId = item.getGroupId();
            switch (groupId) {
                case AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID: {
                    if (ringtoneEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case AUDIO_CONTEXT_MENU_NOTIFICATION_GROUP_ID: {
                    if (notificationEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case AUDIO_CONTEXT_MENU_ALARM_GROUP_ID: {
                    if (alarmEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                // Stop, pause and advance below act on the service only when the chosen row is the
                // current track of the playlist the service is playing.
                case AUDIO_CONTEXT_MENU_STOP_GROUP_ID: {
                    if (audioService != null && playlist != null) {
                        boolean matched = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrent(index);
                        if (matched) {
                            audioService.refresh();
                            audioService.setAutoplay(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                }
                case AUDIO_CONTEXT_MENU_PAUSE_GROUP_ID: {
                    if (audioService != null && playlist != null) {
                        boolean matched = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrent(index);
                        if (matched) {
                            audioService.refresh();
                            audioService.setAutoplay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                }
                // Advance clears the service's current track when this row is playing, and in both
                // cases resets the cache service's stored progress for the item key to 0 and
                // redraws. Example: an unplayed row with the cache service bound gets progress 0;
                // with neither a match nor a cache service, nothing changes.
                case AUDIO_CONTEXT_MENU_ADVANCE_GROUP_ID: {
                    if (audioService != null && playlist != null) {
                        boolean matched = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrent(index);
                        if (matched) {
                            audioService.refresh();
                            audioService.setAutoplay(false);
                            audioService.clearCurrent();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(index), 0);
                            }
                            matched = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(index), 0);
                            matched = true;
                        }

                        if (matched) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case AUDIO_CONTEXT_MENU_PLAY_GROUP_ID: {
                    playTrack(index);
                    break;
                }
                case AUDIO_CONTEXT_MENU_REPLAY_GROUP_ID: {
                    playTrack(index);
                    break;
                }
                // Builds the same text as createShareIntent does for an idle service, falling back
                // to the action bar title when the description is empty, and sends it as a
                // plain-text ACTION_SEND.
                case AUDIO_CONTEXT_MENU_SHARE_GROUP_ID: {
                    if (!shareEnabled) {
                        break;
                    }
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String content = describeTrack(audioItem);
                            if (content.length() == 0) {
                                content = getString(R.string.listening_to,
                                        ActionBarHelper.getTitleText(this, themeMode));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, content);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                }
                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // actual fetch for gettingTrackInfoItem.
                case AUDIO_CONTEXT_MENU_GET_TRACK_INFO_GROUP_ID: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Deletes the cached file directly when the cache service is bound, otherwise asks
                // AudioCacheService to do it through a DELETE intent with the URI.
                case AUDIO_CONTEXT_MENU_DELETE_TRACK_GROUP_ID: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.getUri());
                            } else {
                                Intent intent = new Intent(
                                        "com.app.tonosdellamada.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.app.tonosdellamada.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case AUDIO_CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                }
                // Only downloadable, non-live items are fetched; the bound service is called
                // directly, else a DOWNLOAD intent is sent. The last download argument and the
                // AUTOPLAY extra are false here and true in the download-and-play case below.
                case AUDIO_CONTEXT_MENU_DOWNLOAD_GROUP_ID: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.getTrackType().isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.getUri(), false, false);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.app.tonosdellamada.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.app.tonosdellamada.extra.FROM_URI", audioItem.getUri());
                                        intent.putExtra("com.app.tonosdellamada.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP_ID: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.getTrackType().isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.getUri(), false, true);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.app.tonosdellamada.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.app.tonosdellamada.extra.FROM_URI", audioItem.getUri());
                                        intent.putExtra("com.app.tonosdellamada.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Sets up layout, theme and context menu, restores saved dialog and menu state, then picks
     * where the playlist comes from, and finally records the display rotation for onPause.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        if (themeMode == -1) {
            themeMode = ActionBarHelper.getThemeMode(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.configure(actionBar, false, themeHelper.getStyle(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, themeMode);
        }

        ListView list = getListView();
        registerForContextMenu(list);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, this.getResources(), R.drawable.audio39015_background_image);
        }

        boolean restoreTrackInfoAfterExpand = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            gettingTrackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable(GETTING_TRACK_INFO);
            // Track info must be restored when a fetch was in flight or the dialog was showing;
            // this forces a fresh playlist load with age limit 0.
            restoreTrackInfoAfterExpand = gettingTrackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        pendingSelectionRestore = false;
        // When the manager is idle, an expandable playlist is loaded asynchronously from its saved
        // file, while a plain one is built from the resource arrays and bound at once.
        if (!Audio39015_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio39015_track_types,
                    R.array.Audio39015_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || restoreTrackInfoAfterExpand ? 0L : 86400000L);
            } else {
                playlist = new PlaylistExpander(this)
                        .setName("Audio39015/playlist_340641_365353_39015")
                        .setTracks(this, R.array.Audio39015_track_files,
                                R.array.Audio39015_track_titles,
                                R.array.Audio39015_track_descriptions,
                                R.array.Audio39015_track_types).setTrigger(PlaylistTrigger.MANUAL)
                        .setShuffleMode(getShuffleMode()).setRepeatMode(getRepeatMode())
                        .setOwnerClass(this.getClass().getName()).build();
                bindList(list);
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio39015_track_types,
                        R.array.Audio39015_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio39015_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        StartupHelper.init(this);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Rows outside the playlist get no menu items. Item ids are the raw list row, not the playlist
     * index, because onContextItemSelected adds listOffset itself. The ringtone entry also
     * requires a device with a phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;
        if (playlist == null) {
            return;
        }

        boolean validSelection = playlist.isValidIndex(index);
        if (!validSelection) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.getTitle());
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isPhoneEnabled()) {
            menu.add(AUDIO_CONTEXT_MENU_RINGTONE_GROUP_ID, info.position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION_GROUP_ID, info.position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(AUDIO_CONTEXT_MENU_ALARM_GROUP_ID, info.position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(AUDIO_CONTEXT_MENU_SHARE_GROUP_ID, info.position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * The framework creates each dialog once per id and calls onPrepareDialog every time it is
     * shown, so only static setup happens here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ABOUT: {
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            }
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new ClearLoadingFlagClickListener(this))
                        .setOnCancelListener(new ClearLoadingFlagCancelListener(this)).create();

                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTaskListener(this));
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Returns true when the TelephonyManager is unavailable or reports any phone type other than
     * none.
     */
    private boolean isPhoneEnabled() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Prefers the service's now-playing text, skipping the no_track placeholder, and appends the
     * item URI when the item asks for it; when nothing is playing, the playlist's current item is
     * described instead. An empty result falls back to the action bar title. onCreateOptionsMenu
     * gives the share provider this intent as it is when the menu is built.
     */
    private Intent createShareIntent() {
        String desc = "";
        if (audioService != null && audioService.hasNowPlaying()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                desc = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.shareWithUri()) {
                if (desc.length() > 0) {
                    desc += ' ';
                }
                desc += item.getUri();
            }
        } else {
            int position = playlist != null ? playlist.getCurrentIndex() : -1;
            if (position != -1) {
                desc = describeTrack(playlist.getCurrentItem());
            }
        }
        if (desc.length() == 0) {
            desc = getString(R.string.listening_to, ActionBarHelper.getTitleText(this, themeMode));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, desc);

        return intent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        // The soundboard menu is inflated before the default menu, which fixes the order of their
        // items.
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareMenuItem
                        .getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is shown now.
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

        // A configuration change keeps playback running; any other destroy stops it.
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        // Both drawables are cleared to release the background image.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The negative check matters only if listOffset is negative.
        int index = listOffset + position;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(list, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so bindList can restore it after expansion
                // replaces the playlist.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share: {
                startActivity(createShareIntent());
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so they fall through to ActionBarHelper and
            // the superclass.
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.shuffle_mode_off: {
                break;
            }
            // The repeat items are consumed only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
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
            }
        }

        // Items not handled above go to ActionBarHelper first, then to the superclass.
        return handled ? true : (ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item));
    }

    /**
     * Before the menu exists the request is only recorded; onCreateOptionsMenu shows it when the
     * item appears.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshProgressPending = false;
    }

    /**
     * Hands the activity's playlist to the manager through its shared current playlist and asks it
     * to write Audio39015_playlist.json.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.app.tonosdellamada.Audio39015.PlaylistManager.action.SAVE", null, this,
                Audio39015_PlaylistManager.class);
        intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME", "Audio39015_playlist.json");
        Audio39015_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);

        super.onPause();

        // Stops playback only if the rotation matches the one at creation. Example: created at
        // ROTATION_0 and paused at ROTATION_90, the track keeps playing through the rotation.
        if (audioService != null && audioService.isPlaying()) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }

        saveListPosition();

        // Reset here because onRetainNonConfigurationInstance runs after onPause and sets it again
        // for a configuration change.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of the five optional fields shows its heading, divider line and text when
        // non-empty, and hides all three otherwise; the title falls back to track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the scroll view has laid out its new
                            // text.
                            scrollView.post(new ScrollToLastPositionRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    StreamInfoCallback taskCallback = new StreamInfoCallback(this, item);

                    RemoteFetchTask task = new RemoteFetchTask(taskCallback);
                    trackInfoTask = task;
                    task.execute(new String[] {
                        item.getUri()
                    });
                    return;
                } else {
                    MetadataFetchCallback callback = new MetadataFetchCallback(this, item);

                    if (item.isAsset()) {
                        MetadataLoader task = new MetadataLoader(callback);
                        this.trackInfoTask = task;
                        try {
                            // A non-empty playlist folder is prefixed to the asset name. Example:
                            // folder "sounds" and URI "a.mp3" open "sounds/a.mp3".
                            String assetName = item.getUri();
                            String folderName = playlist != null ? playlist.getFolder() : null;
                            if (folderName != null && !"".equals(folderName)) {
                                assetName = folderName + "/" + assetName;
                            }

                            task.execute(getAssets().openFd(assetName));

                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;

                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowMetadataDialogRunnable(this, item));
                            }
                        }
                    } else {
                        LocalInfoTask task = new LocalInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] {
                            item.getUri()
                        });
                    }
                }
            } else {
                // With no item to fetch, an error runnable is posted instead.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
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
                // Checks the submenu item matching the stored repeat mode each time the menu is
                // shown.
                RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // OFF and any other mode check the off item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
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

        // Only expandable playlists react: after an expansion the list is expanded again, after a
        // save it is reloaded with the 24-hour age limit.
        if (playlistExpandable) {
            ActivityHooks.onRestart();
            ErrorType errorType = Audio39015_PlaylistManager.readStatus(this);
            if (errorType == ErrorType.EXPANDED) {
                expandPlaylist();
            } else if (errorType == ErrorType.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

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
            listState = null;
        }

        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration change so onDestroy leaves playback running.
        configChanging = true;

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list state is also kept in the field, so onResume can apply it if this instance
        // resumes.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshProgressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {

        super.onStart();

        ActivityHooks.onStart(this);
        ActionBarHelper.applyThemeMode(getSupportActionBar(), themeMode);

        streamType = PodcastPreferences.getStreamingMode(this);

        // Binds the audio service with a START intent and PLAYER_TYPE 1 unless a bind is already
        // active or pending.
        if (!bound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.app.tonosdellamada.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.app.tonosdellamada.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind the activity to the audio cache service; onStop unbinds it.
        bindService(new Intent(this, AudioCacheService.class), soundboardServiceConnection, Context.BIND_AUTO_CREATE);

        // Receivers are registered only when the field is null, which matches onStop clearing each
        // one after unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.app.tonosdellamada.broadcast.STATE_CHANGED");
            filter.addAction("com.app.tonosdellamada.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.app.tonosdellamada.broadcast.POSITION_CHANGED");
            filter.addAction("com.app.tonosdellamada.broadcast.TRACK_CHANGED");
            filter.addAction("com.app.tonosdellamada.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio39015_AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.app.tonosdellamada.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.app.tonosdellamada.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio39015_SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.app.tonosdellamada.Audio39015.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.app.tonosdellamada.Audio39015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.app.tonosdellamada.Audio39015.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.app.tonosdellamada.Audio39015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.app.tonosdellamada.Audio39015.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio39015_PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio39015_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (bound) {
            unbindService(audioServiceConnection);
            bound = false;
            bindRequested = false;
        }
        // The cache service is unbound without a flag check, which relies on onStart having bound
        // it.
        unbindService(soundboardServiceConnection);
        serviceStopFlag = false;
        audioCacheService = null;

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

        trackTitleView = null;
        seekBar = null;

        // The refresh menu item is reset to its normal view and the pending spinner flag cleared.
        hideRefreshProgress();

        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        // Stops playback when the user leaves the screen, for example with the home key, unless
        // the activity is only being recreated.
        if (audioService != null && !configChanging) {
            if (audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
    }
}
