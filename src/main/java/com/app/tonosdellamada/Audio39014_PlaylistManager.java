/*
 * Serves playlist requests on a single IntentService worker thread. A LOAD intent brings in a
 * saved playlist if its file is within a maximum age, EXPAND turns the current playlist plus four
 * string-array resources into a fuller one, and SAVE writes the current playlist out. Progress is
 * tracked by updateStatus in a field and in this class's own preferences file, which static
 * helpers query from elsewhere. Results are announced by broadcast, and successful loads and
 * expansions replace the static currentPlaylist shared across the process. CANCEL is handled early
 * in onStartCommand, which marks the store and expander cancelled and stops the service.
 */
package com.app.tonosdellamada;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio39014_PlaylistManager extends IntentService
{
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread. It refers to the store from the latest load or save.
     */
    private volatile PlaylistStore storage;
    private volatile PlaylistExpander expander;
    /**
     * Raised only by a CANCEL intent and never lowered on this instance. Later LOAD jobs report
     * CANCELLED_LOADING, and EXPAND jobs with a current playlist report CANCELLED_EXPANDING; SAVE
     * ignores it.
     */
    private volatile boolean cancelled;
    /**
     * Last status held in memory. Broadcasts built by broadcastError and PLAYLIST_NOT_LOADED copy
     * its name, so it is set before they go out.
     */
    private volatile ErrorType status = ErrorType.UNKNOWN;
    /**
     * Static, so the playlist survives across service instances and is reachable through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio39014_PlaylistManager()
    {
        // Names the worker thread that IntentService starts for onHandleIntent.
        super("Audio39014_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return (currentPlaylist);
    }

    /**
     * Uses a new PlaylistStore to load source and returns its playlist only if the load was
     * neither cancelled nor failed and, when ttl is positive, the file is no older than ttl. In
     * every other case it returns null: with STALE, NOT_FOUND or ERROR_LOADING as the status, or
     * with the status untouched when the store was cancelled.
     */
    private Playlist loadPlaylist(String source, long ttl)
    {
        Playlist playlist = null;

        storage = new PlaylistStore();

        // Si se pudo instanciar la información del Entity
        if (storage != null)
        {
            // now is read before load, so age is measured from when loading began. For ttl
            // 86400000 and a lastModified two hours back, age is 7200000, within ttl, so the file
            // is read and the status becomes FRESH. A lastModified in the future makes age
            // negative and yields STALE.
            try
            {
                // Momento actual
                long now = System.currentTimeMillis();

                // Se carga el Entity
                storage.load(this, source);

                // Sólo si la carga no fue cancelada ni falló, se registra el Entity actual
                if (!(storage.isCancelled() || storage.isFailed()))
                {
                    // Determinando la edad del Entity
                    long age = now - storage.lastModified;

                    // Si se pasó un TTL
                    if (ttl > 0)
                    {
                        // Si la edad no pudo ser determinada ó es mayor al TTL
                        if (age < 0 || age > ttl)
                            updateStatus(ErrorType.STALE);
                            // Entonces el Entity de archivo está viejo
                        else
                        {
                            playlist = storage.read(this);
                            // Se actualiza el estado
                            updateStatus(ErrorType.FRESH);
                        }
                    }
                    // Entonces sin importar si se pudo determinar la edad del Entity
                    else
                    {
                        // With ttl zero or negative, no age check is made, and any load that
                        // neither failed nor was cancelled is read.
                        playlist = storage.read(this);
                        // Se actualiza el estado
                        updateStatus(ErrorType.FRESH);
                    }
                }
                else if (storage.isFailed())
                    updateStatus(ErrorType.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                // Se establece el estado
                updateStatus(ErrorType.NOT_FOUND);
            }
            catch (IOException e)
            {
                // Handles I/O errors other than FileNotFoundException, whose subclass handler must
                // precede this one to give NOT_FOUND. This includes errors from read, leaving
                // playlist null.
                e.printStackTrace();
                updateStatus(ErrorType.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    /**
     * Reads the status saved by updateStatus from this class's preferences file, giving UNKNOWN if
     * none was ever stored. It is static so other components can poll it with their own context.
     */
    static ErrorType readStatus(ContextWrapper parent)
    {
        ErrorType status = ErrorType.UNKNOWN;

        // Validando si existe persistencia de estado
        SharedPreferences prefs = parent.getSharedPreferences(
                "com.app.tonosdellamada.Audio39014.PlaylistManager",
                Context.MODE_PRIVATE);

        // valueOf throws if the stored name no longer matches an ErrorType constant.
        if (prefs != null && prefs.contains("STATUS"))
            status = ErrorType.valueOf(prefs.getString("STATUS", ErrorType.UNKNOWN.name()));

        return (status);
    }

    /**
     * Sets the playlist that the next EXPAND or SAVE starts from.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to target with a new PlaylistStore and announces PLAYLIST_SAVED. A null
     * playlist, a null or empty target, or an IOException leads instead to ERROR_SAVING and an
     * error broadcast, with target included when non-null.
     */
    private void savePlaylist(
            Playlist playlist,
            String target)
    {
        if (playlist != null && target != null && !"".equals(target))
        {
            updateStatus(ErrorType.SAVING);
            // The field now points to the save store, so a CANCEL marks it. onDestroy skips it
            // while the status is SAVING.
            storage = new PlaylistStore(playlist);

            if (storage == null)
                return;

            try
            {
                storage.save(this, target);

                // Se establece el estado SAVED previo al envio del broadcast
                updateStatus(ErrorType.SAVED);

                // Generando el broadcast para dar notificación de término de guardado
                Intent broadcast = new Intent();
                broadcast.setAction("com.app.tonosdellamada.Audio39014.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME", target);
                sendBroadcast(broadcast);

                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Shared end for rejected input and caught IOException. The status must be set first since
        // broadcastError reads it.
        updateStatus(ErrorType.ERROR_SAVING);
        broadcastError(target, null);
    }

    /**
     * Records the status in memory and in preferences. commit is synchronous, so readStatus sees
     * the value once this returns.
     */
    private void updateStatus(ErrorType value)
    {
        // MEM
        status = value;

        // PERSISTENCE
        SharedPreferences prefs = getSharedPreferences(
                "com.app.tonosdellamada.Audio39014.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS", value.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the status name. The filename and playlist id are attached
     * only when non-null, so either may be absent for receivers.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.app.tonosdellamada.Audio39014.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.app.tonosdellamada.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra("com.app.tonosdellamada.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcast);
    }

    /**
     * True only for a persisted EXPANDING status. It reads preferences, so it reflects whatever
     * status was written last.
     */
    static boolean isExpanding(ContextWrapper parent)
    {
        boolean isExpanding = false;

        // Validando si existe persistencia de estado
        ErrorType status = readStatus(parent);

        if (status == ErrorType.EXPANDING)
            isExpanding = true;

        return (isExpanding);
    }

    /**
     * True for a persisted LOADING or EXPANDING status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper parent)
    {
        boolean isExpanding = false;

        // Validando si existe persistencia de estado
        ErrorType status = readStatus(parent);

        if (status == ErrorType.LOADING || status == ErrorType.EXPANDING)
            isExpanding = true;

        return (isExpanding);
    }

    /**
     * True for a persisted SAVING or EXPANDING status. SAVED and ERROR_SAVING read false.
     */
    static boolean isSavingOrExpanding(ContextWrapper parent)
    {
        boolean isSavingorExpanding = false;

        // Validando si existe persistencia de estado
        ErrorType status = readStatus(parent);

        if (status == ErrorType.SAVING || status == ErrorType.EXPANDING)
            isSavingorExpanding = true;

        return (isSavingorExpanding);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Called when the service stops, after its queue drains or after stopSelf on CANCEL. A pending
     * or running store is marked cancelled unless the status is SAVING, letting an ongoing save
     * finish. A pending or running expander is cancelled in every case.
     */
    @Override
    public void onDestroy()
    {
        // Si se está realizando el guardado, no se cancela
        if (status != ErrorType.SAVING)
        {
            // Cancelando la carga
            if (storage != null)
            {
                if (storage.isPending() || storage.isRunning())
                {
                    storage.state = TaskState.CANCELLED;
                }
            }
        }
        // Cancelando la expansión
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Actions are handled here one after another on the worker thread, so jobs never run at
        // the same time. A null or unrecognised action is ignored.
        if (intent != null)
        {
            String action = intent.getAction();

            // Carga
            if ("com.app.tonosdellamada.Audio39014.PlaylistManager.action.LOAD".equals(action))
            {
                // Persisting LOADING first makes isLoadingOrExpanding true throughout the load.
                updateStatus(ErrorType.LOADING);

                // Params
                String filename = intent.getStringExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, one day. Zero or less disables the age
                // check in loadPlaylist.
                long maxAge = intent.getLongExtra("com.app.tonosdellamada.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // Si se pasó el filename
                if (filename != null && !"".equals(filename))
                {
                    // Intentando cargar el Entity original (filename)
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Verificando cancelación
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        // Checked only after loadPlaylist finishes, so a cancellation discards any
                        // playlist already read and overrides the status loadPlaylist set.
                        updateStatus(ErrorType.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (loadedPlaylist != null)
                        {
                            if (loadedPlaylist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.app.tonosdellamada.Audio39014.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sendBroadcast, so a PLAYLIST_LOADED receiver calling
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = loadedPlaylist;
                                broadcast.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.app.tonosdellamada.Audio39014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is STALE, NOT_FOUND or ERROR_LOADING, letting receivers
                            // tell why nothing loaded.
                            broadcast.putExtra("com.app.tonosdellamada.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
                else
                {
                    // A missing or empty filename skips loading, and a null one is left out of the
                    // error broadcast.
                    updateStatus(ErrorType.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            // Expansión
            else if ("com.app.tonosdellamada.Audio39014.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPANDING is saved before anything else and stays until the job ends in
                // EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING, or a save status if saving
                // follows.
                updateStatus(ErrorType.EXPANDING);

                // The starting point is the static playlist left by a previous LOAD, EXPAND or
                // setCurrentPlaylist. If there is none, the job reports ERROR_EXPANDING with only
                // the status attached.
                Playlist playlistEntity = currentPlaylist;

                String playlistId = null;

                // Si existe la playlist actual
                if (playlistEntity != null)
                {
                    playlistId = playlistEntity.getId();

                    // IDs de archivos
                    int filesResId = intent.getIntExtra("com.app.tonosdellamada.PlaylistManager.extra.FILES_RES_ID", 0);

                    // IDs (recursos) de títulos
                    int titlesResId = intent.getIntExtra("com.app.tonosdellamada.PlaylistManager.extra.TITLES_RES_ID", 0);

                    // IDs (recursos) de descripciones
                    int descriptionsResId = intent.getIntExtra("com.app.tonosdellamada.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    // IDs de tipos de tracks
                    int trackTypeResId = intent.getIntExtra("com.app.tonosdellamada.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // Filename del Playlist expandido
                    String filename = intent.getStringExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME");

                    // The flag is consulted unless filename is exactly the empty string. With a
                    // null filename the flag can still be true, and savePlaylist then ends in
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = false;
                    if (!("".equals(filename)))
                        saveAfterExpanding = intent.getBooleanExtra("com.app.tonosdellamada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;

                    // Si la operación ya está cancelada
                    if (cancelled)
                    {
                        // A cancel received before this job began means nothing is built, and
                        // playlist stays null.
                        updateStatus(ErrorType.CANCELLED_EXPANDING);
                        broadcastError(null, playlistEntity.getId());
                    }
                    // Si se recibió el Playlist entity
                    else if (playlistEntity != null)
                    {
                        // Obteniendo los recursos
                        Resources resources = getResources();

                        // Assigning the field before build lets the main thread cancel the
                        // expander while it is working.
                        if (resources != null)
                        {
                            // Instanciando el expansor
                            expander = new PlaylistExpander(playlistEntity.getId(), playlistEntity.getName());

                            if (expander != null)
                            {
                                // Arrays de cadenas de originales
                                String[] filesArray = resources.getStringArray(filesResId);
                                // Every array needs its resource-id extra. An absent extra gives
                                // 0, and getStringArray throws Resources.NotFoundException for an
                                // id that does not exist.
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypeArray = resources.getStringArray(trackTypeResId);

                                // Expansión del Playlist
                                playlist = expander.setGenre(playlistEntity.getGenre()).setOwner(playlistEntity.getOwner()).setEntries(playlistEntity.getEntries()).setDescription(playlistEntity.getDescription()).setTracks(filesArray, titlesArray, descriptionsArray, trackTypeArray).build();
                            }
                        }
                    }
                    // Cancellation during build() wins over any partial result. A cancel that came
                    // before any expander was made is reported above.
                    if (expander != null && expander.isCancelled())
                    {
                        updateStatus(ErrorType.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // Estableciendo el estado (status)
                        updateStatus(ErrorType.EXPANDED);

                        // Si se pudo expandir
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.app.tonosdellamada.Audio39014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, so receivers and any later SAVE work
                            // on the expanded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.app.tonosdellamada.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcast);
                        }

                        // When saving follows, the status moves on from EXPANDED to SAVING and
                        // then SAVED or ERROR_SAVING, with a second broadcast after
                        // PLAYLIST_EXPANDED.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else if (!cancelled || expander != null)
                    {
                        // Covers a null build result without expander cancellation. It leaves out
                        // the cancelled-with-no-expander case, which was already reported as
                        // CANCELLED_EXPANDING.
                        updateStatus(ErrorType.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    updateStatus(ErrorType.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // Guardado
            else if ("com.app.tonosdellamada.Audio39014.PlaylistManager.action.SAVE".equals(action))
            {
                // Set before savePlaylist so that SAVING is persisted even when the input is
                // rejected straight away.
                updateStatus(ErrorType.SAVING);
                // Filename del Playlist expandido
                String filename = intent.getStringExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME");
                // Saves the current static playlist, usually from the last LOAD or EXPAND. If it
                // is null, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            // Cancelación
            else if ("com.app.tonosdellamada.Audio39014.PlaylistManager.action.CANCEL".equals(action))
            {
                // La cancelación se atiende en onStartCommand()
            }
        }
    }

    /**
     * Called on the main thread for each incoming intent, before super hands it to the worker
     * queue. This is why a CANCEL can reach a job that is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.app.tonosdellamada.Audio39014.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                // Cancelando el proceso de carga
                if (storage != null)
                {
                    // Marked cancelled regardless of status, unlike in onDestroy, which leaves a
                    // store alone during SAVING.
                    storage.state = TaskState.CANCELLED;
                }
                // Cancelando el proceso de expansión
                if (expander != null)
                {
                    expander.cancel();
                }
                // Ending the service here quits its worker instead of waiting for queued intents,
                // and onDestroy then cancels an expansion that is pending or running.
                stopSelf();
            }
        }
        // super still gets the CANCEL intent, and onHandleIntent's CANCEL branch does nothing with
        // it.
        return (super.onStartCommand(intent, flags, startId));
    }
}
