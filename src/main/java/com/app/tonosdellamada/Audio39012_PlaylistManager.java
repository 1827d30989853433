/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent per job chosen
 * by its action, and announces each result with a broadcast. Loading reads a file through
 * PlaylistStore into the static current playlist. Expanding feeds that playlist and four
 * string-array resources named in the intent to PlaylistExpander, swaps in the result and can save
 * it. Saving writes the current playlist to a file. Each step records an ErrorType in a private
 * preferences file that static helpers read for polling. A CANCEL intent is acted on in
 * onStartCommand on the main thread: it sets a flag, cancels the active store and expander and
 * stops the service, and the worker checks those signals after each long call.
 */
package com.app.tonosdellamada;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing Playlist objects.
 * The intent action determines the type of task.
 * The service can be cancelled by a service intent with a CANCEL action.
 * The service broadcasts when it finishes and when errors occur.
 * Its status is persisted in shared preferences, so it can be checked
 * independently from this service.
 */
public class Audio39012_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy on the main
     * thread read it; every load and every save installs a new store, so it tracks only the latest
     * one.
     */
    private volatile PlaylistStore store; // handles playlist storage

    /**
     * Assigned when an expand builds and never cleared afterwards, so cancel and destroy reach the
     * most recent expander even once it has finished.
     */
    private volatile PlaylistExpander expander; // handles playlist expansion

    /**
     * onStartCommand is the only writer and only ever sets true; nothing here resets it, so later
     * intents in this instance all see a cancel.
     */
    private volatile boolean cancelled; // are we cancelled (yes, no)?
    /**
     * Mirrors the last setStatus value in memory; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send it, and onDestroy compares it with SAVING.
     */
    private volatile ErrorType status = ErrorType.UNKNOWN; // persistent status

    // Playlist loaded now (or the last loaded or current)
    private static Playlist currentPlaylist;

    public Audio39012_PlaylistManager() {
        super("Audio39012_PlaylistManager");
    }

    /**
     * Gives the last playlist stored by a load, an expand or setCurrentPlaylist, or null before
     * any of them has run in this process.
     */
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, stale or cancelled. The status is set on
     * every path except a cancelled store.
     */
    private Playlist loadPlaylist(String filename, long maxAgeSecs) {
        // Only a fresh, read file changes this, so all other branches return null.
        Playlist playlist = null;
        store = new PlaylistStore();
        if(store != null) {
            try {
                // Captured before load, so the load time is not counted as age.
                long timeNow = System.currentTimeMillis();
                store.load(this, filename);
                // only if we didn't get cancelled before loading
                if(!store.isCancelled() && !store.isFailed()){
                    // Age is measured in milliseconds and compared as is with maxAgeSecs; with the
                    // default limit of 86,400,000, a file written 30 hours earlier has an age near
                    // 108,000,000 and is STALE.
                    long age = timeNow - store.lastModified;
                    // A limit of zero or less disables the check; a negative age, from a timestamp
                    // ahead of timeNow, still counts as stale.
                    if(maxAgeSecs > 0 && (age < 0 || age > maxAgeSecs)){
                        // too old
                        setStatus(ErrorType.STALE);
                    } else {
                        playlist = store.read(this); // get Playlist object
                        setStatus(ErrorType.FRESH);
                    }
                } else if(store.isFailed()) {
                    setStatus(ErrorType.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // Caught ahead of IOException so a missing file is NOT_FOUND, not ERROR_LOADING.
                setStatus(ErrorType.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ErrorType.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN until writeStatus has stored something under this preferences name and key;
     * the stored text is error.name(), so valueOf turns it back into the same constant.
     */
    static ErrorType readStatus(ContextWrapper context) {
        ErrorType errorType = ErrorType.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.app.tonosdellamada.Audio39012.PlaylistManager", MODE_PRIVATE);

        if(prefs != null) {
            if (prefs.contains("STATUS")) {
                errorType = ErrorType.valueOf(prefs.getString("STATUS", ErrorType.UNKNOWN.name()));
            }
        }

        return errorType;
    }

    /**
     * Updates both the field and the preferences; set the status before calling broadcastError,
     * which reads the field.
     */
    private void setStatus(ErrorType error) {
        status = error;
        writeStatus(error);
    }

    /**
     * Whatever is set here becomes the playlist that SAVE and EXPAND work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit is synchronous, so readStatus sees the new value as soon as setStatus returns.
     */
    private void writeStatus(ErrorType error) {
        SharedPreferences prefs = getSharedPreferences("com.app.tonosdellamada.Audio39012.PlaylistManager", MODE_PRIVATE);

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", error.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field; filename and id are only added when non-null, so
     * receivers must handle either being absent.
     */
    private void broadcastError(String filename, String id) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.app.tonosdellamada.Audio39012.PlaylistManager.broadcast.ERROR");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            outIntent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME", filename);
        }
        if(id != null) {
            outIntent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.PLAYLIST_ID", id);
        }

        sendBroadcast(outIntent);
    }

    /**
     * Requires a non-null playlist and a non-empty filename; any other input, or an IOException
     * from save, ends in ERROR_SAVING and an error broadcast with the filename if present.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            // While SAVING is set, onDestroy leaves the store created next alone.
            setStatus(ErrorType.SAVING);
            store = new PlaylistStore(playlist);
            if(store == null) {
                return;
            }
            try {
                store.save(this, filename);

                setStatus(ErrorType.SAVED);

                // broadcast that we have just saved the playlist
                Intent outIntent = new Intent();
                outIntent.setAction("com.app.tonosdellamada.Audio39012.PlaylistManager.broadcast.PLAYLIST_SAVED");
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                outIntent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(outIntent);

                // The early return avoids the failure path that follows.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(ErrorType.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * All three read the persisted status, so they work with no service running; they show the
     * last value written until a later setStatus replaces it.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == ErrorType.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        ErrorType status = readStatus(context);
        return status == ErrorType.LOADING || status == ErrorType.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        ErrorType status = readStatus(context);
        return status == ErrorType.SAVING || status == ErrorType.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        // cancel task if still working, except during an uninterrupted save
        if(status != ErrorType.SAVING) {
            // Skipped while status is SAVING so a save can finish; otherwise a pending or running
            // store is marked CANCELLED.
            if(store != null && (store.isPending() || store.isRunning())){
                store.state = TaskState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if(expander != null && (expander.isPending() || expander.isRunning())){
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles one intent at a time on the worker thread in arrival order; null intents and unknown
     * actions are ignored.
     */
    @Override
    protected void onHandleIntent(Intent inIntent) {
        if (inIntent != null) {
            final String action = inIntent.getAction();
            if ("com.app.tonosdellamada.Audio39012.PlaylistManager.action.LOAD".equals(action)) {
                // Set up front so pollers see LOADING during the load; loadPlaylist replaces it
                // unless the store was cancelled.
                setStatus(ErrorType.LOADING);

                final String filename = inIntent.getStringExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME");
                // The default works out to 86,400,000, compared in loadPlaylist against an age in
                // milliseconds.
                final long maxAgeSecs = inIntent.getLongExtra("com.app.tonosdellamada.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                // Without a usable filename nothing is loaded and ERROR_LOADING is reported; a
                // null name leaves the filename extra out.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeSecs);

                    // only if we didn't get cancelled before loading
                    if(!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // broadcast that we have just loaded the playlist
                            if (playlist != null) {
                                Intent outIntent = new Intent();
                                outIntent.setAction("com.app.tonosdellamada.Audio39012.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a successful load that was not cancelled replaces the
                                // shared playlist.
                                currentPlaylist = playlist;
                                outIntent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(outIntent);
                            }

                        } else {
                            // Receivers read the cause from the status extra: STALE, NOT_FOUND,
                            // ERROR_LOADING, or FRESH when the read gave null.
                            Intent outIntent = new Intent();
                            outIntent.setAction("com.app.tonosdellamada.Audio39012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            outIntent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.STATUS", status.name());
                            outIntent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(outIntent);
                        }

                    } else {
                        // A cancelled load is reported only through the error broadcast, with no
                        // PLAYLIST_NOT_LOADED.
                        setStatus(ErrorType.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                } else {
                    setStatus(ErrorType.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.app.tonosdellamada.Audio39012.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion needs a shared current playlist; without one it ends with
                // ERROR_EXPANDING and an error broadcast carrying no filename or id.
                setStatus(ErrorType.EXPANDING);

                Playlist playlist = getCurrentPlaylist();
                // Kept separately because playlist can be nulled below while error broadcasts
                // still need the id.
                String playlistId = null;
                if(playlist != null) {
                    playlistId = playlist.getId();
                    // These four extras each name a string-array resource and fall back to 0 when
                    // absent.
                    final int TRACKS_RES = inIntent.getIntExtra("com.app.tonosdellamada.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int TITLES_RES = inIntent.getIntExtra("com.app.tonosdellamada.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int DESCRIPTIONS_RES = inIntent.getIntExtra("com.app.tonosdellamada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int TRACK_TYPES_RES = inIntent.getIntExtra("com.app.tonosdellamada.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = inIntent.getStringExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving; a null filename still reads the flag, so
                    // with the flag true DO_SAVE is true and savePlaylist fails with ERROR_SAVING.
                    final boolean DO_SAVE = !"".equals(filename) ? inIntent.getBooleanExtra("com.app.tonosdellamada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) :  false;

                    // Covers a cancel seen before an expander exists; nulling playlist prevents
                    // the success path below.
                    if (cancelled) {
                        setStatus(ErrorType.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;

                    } else if (playlist != null) {
                        Resources rsrc = getResources();
                        if (rsrc != null) {
                            // Put in the field before build so a CANCEL arriving in onStartCommand
                            // can reach it mid-build.
                            expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                            if (expander != null) {
                                String[] tracks = rsrc.getStringArray(TRACKS_RES);
                                String[] titles = rsrc.getStringArray(TITLES_RES);
                                String[] descriptions = rsrc.getStringArray(DESCRIPTIONS_RES);
                                String[] trackTypes = rsrc.getStringArray(TRACK_TYPES_RES);
                                // The result gets its id and name through the constructor, copies
                                // genre, owner, entries and description from the current playlist,
                                // and adds tracks from the four arrays.
                                playlist = expander
                                        .setGenre(playlist.getGenre())
                                        .setOwner(playlist.getOwner())
                                        .setEntries(playlist.getEntries())
                                        .setDescription(playlist.getDescription())
                                        .setTracks(tracks, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // only if we didn't get cancelled before expanding; a cancel that came before
                    // any expander was made is reported above
                    if(expander != null && expander.isCancelled()) {
                        setStatus(ErrorType.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        setStatus(ErrorType.EXPANDED);

                        if (playlist != null) {
                            // broadcast that we have just expanded a playlist
                            Intent outIntent = new Intent();
                            outIntent.setAction("com.app.tonosdellamada.Audio39012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful expand swaps the shared playlist; cancelled or
                            // failed ones keep the previous one.
                            currentPlaylist = playlist;
                            outIntent.putExtra("com.app.tonosdellamada.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(outIntent);
                        }

                        // Saving follows the EXPANDED broadcast, so status then moves to SAVING
                        // and on to SAVED or ERROR_SAVING.
                        if(DO_SAVE) {
                            savePlaylist(playlist, filename);
                        }

                    } else if(!cancelled || expander != null) {
                        // The guard skips this branch when the early cancel was already reported
                        // and no expander was made, so that case sends one error broadcast.
                        setStatus(ErrorType.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(ErrorType.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.app.tonosdellamada.Audio39012.PlaylistManager.action.SAVE".equals(action)) {
                // Written before savePlaylist so a rejected save still shows SAVING before
                // ERROR_SAVING.
                setStatus(ErrorType.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = inIntent.getStringExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);

            } else if ("com.app.tonosdellamada.Audio39012.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation already happened in onStartCommand, so a CANCEL intent that reaches
                // this point needs no work.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before queuing, so a CANCEL takes effect on the job currently in
        // onHandleIntent rather than queuing behind it.
        if(intent != null ) {
            if ("com.app.tonosdellamada.Audio39012.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // set cancelled flag
                cancelled = true;

                // interrupt task loading and expanding
                if(store != null) {
                    // The store is cancelled by setting its state field, which loadPlaylist and
                    // onHandleIntent detect through isCancelled.
                    store.state = TaskState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // stop service
                stopSelf();
            }
        }
        // All intents, CANCEL too, still go to IntentService to be queued.
        return super.onStartCommand(intent, flags, startId);
    }
}
