/*
 * Builds intents for a screen's PlaylistManager service carrying the file name, maximum age,
 * save-after-expanding flag and the resource ids of the screen's four track arrays. It runs
 * onHandleIntent by reflection on a freshly built service and takes the newest broadcast as the
 * answer. The shared routine takes one manager through a load before any file exists, an expand
 * that saves, a reload from the file and a load refused as stale. Static members are reached by
 * reflection, so one routine serves every manager. Further tests cover a file that is no playlist,
 * an expand after a cancel and a missing folder.
 */
package com.app.tonosdellamada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The three manager templates, driven with intents as the screens drive them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a new service instance, so anything that must last between calls sits in
     * the manager's static members or in files.
     */
    private Intent handle(Class<? extends IntentService> manager, String screen, String action, long maxAge) throws Exception {
        Intent intent = intent(manager, screen, action, maxAge);
        IntentService service = Robolectric.buildService(manager, intent).create().get();
        return handle(manager, service, intent);
    }

    private Intent intent(Class<? extends IntentService> manager, String screen, String action, long maxAge) {
        Intent intent = new Intent("com.app.tonosdellamada." + screen + ".PlaylistManager.action." + action, null, app, manager)
            .putExtra("com.app.tonosdellamada.PlaylistManager.extra.FILENAME", screen + "_playlist.json")
            .putExtra("com.app.tonosdellamada.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge)
            .putExtra("com.app.tonosdellamada.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        for (String kind : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Array names are screen + "_track_" + kind; e.g. Audio38970 and TITLES give
            // "Audio38970_track_titles", and TRACK_TYPES gives "_track_types".
            String array = screen + "_track_" + (kind.equals("TRACK_TYPES") ? "types" : kind.toLowerCase());
            intent.putExtra("com.app.tonosdellamada.PlaylistManager.extra." + kind + "_RES_ID",
                app.getResources().getIdentifier(array, "array", app.getPackageName()));
        }
        return intent;
    }

    private Intent handle(Class<? extends IntentService> manager, IntentService service, Intent intent) throws Exception {
        // getDeclaredMethod finds onHandleIntent only when the manager class declares it itself.
        // The call is direct, so no worker thread is involved.
        manager.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The answer is the last broadcast sent; with none sent, get(-1) throws.
        return sent.get(sent.size() - 1);
    }

    private void expandsLoadsAndRefuses(Class<? extends IntentService> manager, String screen, String lastTitle) throws Exception {
        // 86400000 ms is one day; before any file exists, the load must report NOT_FOUND.
        Intent notLoaded = handle(manager, screen, "LOAD", 86400000L);
        assertEquals("com.app.tonosdellamada." + screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("NOT_FOUND", notLoaded.getStringExtra("com.app.tonosdellamada.PlaylistManager.extra.STATUS"));

        // The static setter is invoked with a null target. The playlist has only a name and an
        // owner, and the expansion must produce four items from it.
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null,
            new PlaylistExpander(app).setName(screen + "/playlist").setOwnerClass(screen).build());
        // Expanding with save-after-expanding must send PLAYLIST_EXPANDED then PLAYLIST_SAVED,
        // checked as the last two broadcasts.
        handle(manager, screen, "EXPAND", 0);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.app.tonosdellamada." + screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED", sent.get(sent.size() - 2).getAction());
        assertEquals("com.app.tonosdellamada." + screen + ".PlaylistManager.broadcast.PLAYLIST_SAVED", sent.get(sent.size() - 1).getAction());
        Playlist expanded = (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        assertEquals(4, expanded.getItemCount());
        assertEquals(lastTitle, expanded.getItem(3).getTitle());
        assertTrue(new File(app.getFilesDir(), screen + "_playlist.json").exists());

        // Clearing the static playlist makes the next LOAD read the saved JSON file instead of
        // reusing the expanded object.
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Playlist) null);
        assertEquals("com.app.tonosdellamada." + screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED",
            handle(manager, screen, "LOAD", 86400000L).getAction());
        Playlist loaded = (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
        assertTrue(loaded.matches(expanded));
        assertEquals(lastTitle, loaded.getItem(3).getTitle());

        // The 5 ms sleep makes the file older than the 1 ms maximum age, so this load must report
        // STALE.
        Thread.sleep(5);
        Intent stale = handle(manager, screen, "LOAD", 1);
        assertEquals("STALE", stale.getStringExtra("com.app.tonosdellamada.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void templateA() throws Exception {
        expandsLoadsAndRefuses(Audio38970_PlaylistManager.class, "Audio38970", "Trill");
    }

    @Test
    public void templateB() throws Exception {
        expandsLoadsAndRefuses(Audio39015_PlaylistManager.class, "Audio39015", "Fa");
    }

    @Test
    public void templateC() throws Exception {
        expandsLoadsAndRefuses(Audio39013_PlaylistManager.class, "Audio39013", "Siren");
    }

    @Test
    public void aFileThatIsNoPlaylistEndsTheLoad() throws Exception {
        for (Class<? extends IntentService> manager : Arrays.asList(Audio38970_PlaylistManager.class,
                Audio39012_PlaylistManager.class, Audio39015_PlaylistManager.class)) {
            // The first ten characters of the class name are the screen; e.g.
            // Audio38970_PlaylistManager gives "Audio38970".
            String screen = manager.getSimpleName().substring(0, 10);
            // Mode 0 is MODE_PRIVATE, which replaces any content the file had.
            OutputStream out = app.openFileOutput(screen + "_playlist.json", 0);
            out.write("not a playlist".getBytes("UTF-8"));
            out.close();
            Intent notLoaded = handle(manager, screen, "LOAD", 86400000L);
            assertEquals("com.app.tonosdellamada." + screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
            assertEquals("ERROR_LOADING", notLoaded.getStringExtra("com.app.tonosdellamada.PlaylistManager.extra.STATUS"));
            // After the failed load, isLoadingOrExpanding must return false, so a failure leaves
            // no busy state behind.
            assertFalse((Boolean) manager.getDeclaredMethod("isLoadingOrExpanding", ContextWrapper.class).invoke(null, app));
        }
    }

    @Test
    public void anExpandAfterACancelReportsOnlyTheCancel() throws Exception {
        Audio39015_PlaylistManager.setCurrentPlaylist(new PlaylistExpander(app).setName("Audio39015/playlist").build());
        Intent cancel = intent(Audio39015_PlaylistManager.class, "Audio39015", "CANCEL", 0);
        IntentService service = Robolectric.buildService(Audio39015_PlaylistManager.class, cancel).create().get();
        // CANCEL goes through onStartCommand of the same instance whose onHandleIntent then runs
        // EXPAND.
        service.onStartCommand(cancel, 0, 1);
        Intent error = handle(Audio39015_PlaylistManager.class, service, intent(Audio39015_PlaylistManager.class, "Audio39015", "EXPAND", 0));
        // Exactly one broadcast is expected: the expand's CANCELLED_EXPANDING report, with no
        // expanded or saved broadcast and none for the cancel itself.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra("com.app.tonosdellamada.PlaylistManager.extra.STATUS"));
        // The status must also be readable back through readStatus from the context.
        assertEquals(ErrorType.CANCELLED_EXPANDING, Audio39015_PlaylistManager.readStatus(app));
    }

    @Test
    public void anUnreadablePlaylistFileFailsTheExpansion() throws Exception {
        // A folder with no playlist file behind it must make the expansion report ERROR_EXPANDING.
        Audio38970_PlaylistManager.setCurrentPlaylist(new PlaylistExpander(app).setName("NoSuchFolder/playlist").build());
        Intent error = handle(Audio38970_PlaylistManager.class, "Audio38970", "EXPAND", 0);
        assertEquals("ERROR_EXPANDING", error.getStringExtra("com.app.tonosdellamada.PlaylistManager.extra.STATUS"));
    }
}
