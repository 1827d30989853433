/*
 * Before each test, builds the Audio39012 playlist from its four resource arrays and hands it to
 * the host's player. Tests drive the player with intents that carry a track index, then run the
 * main looper. Every sound lasts one second, so idling 1100 ms lets a track reach its end.
 */
package com.app.tonosdellamada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The playback rules that a tap on a sound rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private SoundboardService player;
    private Playlist playlist;

    @Before
    public void bind() {
        Host.start();
        player = Host.player;
        playlist = new PlaylistExpander(RuntimeEnvironment.getApplication()).setName("Audio39012/playlist")
            .setTracks(RuntimeEnvironment.getApplication(), R.array.Audio39012_track_files, R.array.Audio39012_track_titles,
                R.array.Audio39012_track_descriptions, R.array.Audio39012_track_types)
            .build();
        player.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        player.onStartCommand(new Intent(action).putExtra("com.app.tonosdellamada.extra.TRACK_INDEX", index), 0, 1);
        Host.idle();
    }

    // Plays the track to its end; every sound lasts one second.
    private void playToTheEnd(int index) {
        send(player.getPlayAction(), index);
        // One second of sound plus a 100 ms margin, so the track's completion happens within this
        // idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void whatFollowsTheEndOfATrackFollowsTheRepeatMode() {
        // Before any repeat mode is set, the end of the last track (index 3) leaves the player
        // idle, while the end of track 1 moves on to 2 and keeps playing.
        playToTheEnd(3);
        assertTrue(player.isIdle());
        playToTheEnd(1);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(player.isPlaying());

        // ONE_TRACK replays index 3; ALL_TRACKS then wraps from index 3 back to 0.
        player.setRepeatMode(RepeatMode.ONE_TRACK);
        playToTheEnd(3);
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(player.isPlaying());

        player.setRepeatMode(RepeatMode.ALL_TRACKS);
        playToTheEnd(3);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(player.isPlaying());
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessAllTracksRepeat() {
        send(player.getPlayAction(), 0);
        // With repeat off, previous at index 0 and next at index 3 both leave the index unchanged.
        send(player.getPreviousAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());
        send(player.getPlayAction(), 3);
        send(player.getNextAction(), 0);
        assertEquals(3, playlist.getCurrentIndex());

        player.setRepeatMode(RepeatMode.ALL_TRACKS);
        send(player.getNextAction(), 0);
        // With ALL_TRACKS, next from the last track wraps to the first title, and previous wraps
        // back to the last.
        assertEquals("Short beep", player.getCurrentItem().getTitle());
        send(player.getPreviousAction(), 0);
        assertEquals("Busy beep", player.getCurrentItem().getTitle());
    }

    @Test
    public void aMissingAssetIsReportedByAnErrorBroadcast() {
        List<AudioItem> items = new ArrayList<AudioItem>();
        // An asset that the broken playlist cannot open: play must send an ERROR broadcast that
        // names the title, and leave the player idle.
        items.add(new AudioItem("missing.wav", "Gone", "", TrackType.ASSET, null, null, null));
        player.setPlaylist(new Playlist("Audio39012/broken", "broken", null, null, null, items));
        send(player.getPlayAction(), 0);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent error = null;
        // Keeps the last ERROR broadcast found; if none was sent, error stays null and the
        // assertion below throws.
        for (Intent intent : sent)
            if ("com.app.tonosdellamada.broadcast.ERROR".equals(intent.getAction()))
                error = intent;
        assertEquals("Unable to play Gone", error.getStringExtra("com.app.tonosdellamada.extra.ERROR_MESSAGE"));
        assertTrue(player.isIdle());
    }
}
