/*
 * Holds one MediaPlayer at a time and runs a small state machine over it. play moves STOPPED to
 * PREPARING, onPrepared moves it to PLAYING and pause to PAUSED, while stop, fail and
 * releasePlayer go back to STOPPED. Each play releases the old player first, so tracks never
 * overlap. The playlist is held by reference, so index and mode changes made here reach any client
 * holding the same object. On completion the playlist picks the next index, which is played, or
 * the service stops.
 */
package com.app.tonosdellamada;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays a playlist's sounds with MediaPlayer: an asset from the playlist's folder, any other item
 * from its path or URL. Bound clients hand it the playlist; play, pause, stop, previous and next
 * come as intents with the actions of the subclass. At the end of a track it moves on by the
 * playlist's repeat mode. Its state goes out as broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The state field only ever holds one of these four constants, so the identity comparisons
     * below match them.
     */
    private static final String STOPPED = "STOPPED";
    private static final String PREPARING = "PREPARING";
    private static final String PLAYING = "PLAYING";
    private static final String PAUSED = "PAUSED";

    private final String actionPrefix;
    private final int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private String state = STOPPED;
    // Whether prepare starts the current track.
    private boolean autoplay;
    /**
     * Set only by configure; when true, each track played is logged.
     */
    private boolean debug;

    /**
     * Subclasses give the prefix that the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions are built
     * from, and the player type that each STATE_CHANGED broadcast carries.
     */
    AudioService(String actionPrefix, int playerType) {
        this.actionPrefix = actionPrefix;
        this.playerType = playerType;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves the action null, so no branch runs.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without a TRACK_INDEX extra, PLAY replays the current index, or index 0 when that is
            // -1. With no playlist the index is also 0, and play then returns at once.
            int current = playlist != null ? playlist.getCurrentIndex() : -1;
            play(intent.getIntExtra("com.app.tonosdellamada.extra.TRACK_INDEX", current != -1 ? current : 0));
        } else if (getPauseAction().equals(action))
            pause();
        else if (getStopAction().equals(action))
            stop();
        else if (getPreviousAction().equals(action)) {
            // Previous and next only play when the playlist reports that it moved; MANUAL marks
            // next as a user's skip.
            if (playlist != null && playlist.previous())
                play(playlist.getCurrentIndex());
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(AdvanceMode.MANUAL))
                play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    String getPlayAction() {
        return actionPrefix + "PLAY";
    }

    String getPauseAction() {
        return actionPrefix + "PAUSE";
    }

    String getStopAction() {
        return actionPrefix + "STOP";
    }

    String getPreviousAction() {
        return actionPrefix + "PREVIOUS";
    }

    String getNextAction() {
        return actionPrefix + "NEXT";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    // Tells the screens to redraw against the playlist the service now holds.
    void refresh() {
        broadcast("STATE_CHANGED");
    }

    void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    // Logs what the player does.
    void configure(boolean debug) {
        this.debug = debug;
    }

    // With autoplay on, an idle service starts the playlist's current track.
    void prepare() {
        // The idle check keeps a reconnecting screen from restarting a track that is preparing,
        // playing or paused.
        if (autoplay && isIdle() && playlist != null && playlist.getCurrentItem() != null)
            play(playlist.getCurrentIndex());
    }

    RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null)
            playlist.setRepeatMode(repeatMode);
    }

    ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
    }

    // The play modes, which a new copy of the playlist takes over (Playlist.restoreState).
    Bundle getPlaybackState() {
        Bundle state = new Bundle();
        state.putString("REPEAT_MODE", getRepeatMode().name());
        state.putString("SHUFFLE_MODE", getShuffleMode().name());
        return state;
    }

    boolean isIdle() {
        return state == STOPPED;
    }

    boolean isPlaying() {
        return state == PLAYING || state == PREPARING;
    }

    boolean isPaused() {
        return state == PAUSED;
    }

    boolean isStreaming() {
        // PREPARING counts as playing here, so a live stream reports streaming before its first
        // sound.
        return isPlaying() && currentItem != null && currentItem.getTrackType().isLiveStream();
    }

    // Milliseconds into the track, or -1 with none.
    int getPosition() {
        // While preparing or stopped this is -1.
        return player != null && (state == PLAYING || state == PAUSED) ? player.getCurrentPosition() : -1;
    }

    boolean hasNowPlaying() {
        return currentItem != null && !isIdle();
    }

    String getNowPlayingText() {
        return hasNowPlaying() ? currentItem.getTitle() : getString(R.string.no_track);
    }

    // Whether playback stops when the screen that started it leaves.
    boolean stopsWithActivity() {
        return false;
    }

    // Stops the current track and forgets it.
    void clearCurrent() {
        // stop broadcasts STATE_CHANGED first. Once the item is cleared, hasNowPlaying is false
        // and getNowPlayingText returns the no-track string.
        stop();
        currentItem = null;
        broadcast("NOW_PLAYING_TEXT_CHANGED");
    }

    private void play(int index) {
        // An index outside the playlist leaves the current player and track untouched.
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        // Releasing first sets the state to STOPPED and frees the old player before the new one is
        // built.
        releasePlayer();
        playlist.setCurrentIndex(index);
        // currentItem is set before any source is opened, so fail can name the track in its
        // message.
        currentItem = playlist.getItem(index);
        if (debug)
            Log.d("AudioService", "play " + currentItem.getUri());
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.getFolder();
                // An asset is opened as folder/uri inside the app's assets. For example, folder
                // tones and uri ring.mp3 give tones/ring.mp3; with no folder the uri alone is the
                // asset name.
                AssetFileDescriptor afd = getAssets().openFd(folder != null ? folder + "/" + currentItem.getUri() : currentItem.getUri());
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player no longer needs the descriptor once setDataSource has returned, so it
                // is closed here.
                afd.close();
            } else
                player.setDataSource(currentItem.getUri());
            // prepareAsync returns at once. onPrepared starts playback later, or onError ends it
            // if preparing fails.
            player.prepareAsync();
            state = PREPARING;
            broadcast("TRACK_CHANGED");
            broadcast("NOW_PLAYING_TEXT_CHANGED");
            broadcast("STATE_CHANGED");
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void pause() {
        // Only a playing track pauses; a track still preparing ignores the request and starts once
        // it is prepared.
        if (state == PLAYING) {
            player.pause();
            state = PAUSED;
            broadcastPosition();
            broadcast("STATE_CHANGED");
        }
    }

    private void stop() {
        if (!isIdle()) {
            releasePlayer();
            // The player is already released, so getPosition gives -1 and the broadcast carries 0.
            broadcastPosition();
            broadcast("STATE_CHANGED");
        }
    }

    private void releasePlayer() {
        // Leaves player null and the state STOPPED even when there was no player.
        if (player != null)
            player.release();
        player = null;
        state = STOPPED;
    }

    // Broadcasts an error naming the current track and stops.
    private void fail() {
        releasePlayer();
        Intent intent = newBroadcast("ERROR");
        // play sets currentItem before it creates the player or opens a source, so the message
        // names the track that failed.
        intent.putExtra("com.app.tonosdellamada.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, currentItem.getTitle()));
        sendBroadcast(intent);
        broadcast("STATE_CHANGED");
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as preparing ends, whatever autoplay says; autoplay only governs
        // prepare.
        mp.start();
        state = PLAYING;
        broadcast("STATE_CHANGED");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist's next decides by its repeat mode whether there is a track to move to. With
        // none, the service stops and broadcasts position 0.
        if (playlist != null && playlist.next(AdvanceMode.AUTOMATIC))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent("com.app.tonosdellamada.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcast(String name) {
        Intent intent = newBroadcast(name);
        // Only STATE_CHANGED carries the state name and player type; the other broadcasts are bare
        // actions.
        if ("STATE_CHANGED".equals(name)) {
            intent.putExtra("com.app.tonosdellamada.extra.STATE", state);
            intent.putExtra("com.app.tonosdellamada.extra.PLAYER_TYPE", playerType);
        }
        sendBroadcast(intent);
    }

    private void broadcastPosition() {
        Intent intent = newBroadcast("POSITION_CHANGED");
        // Clamped so that listeners never get -1; a stop reports 0.
        intent.putExtra("com.app.tonosdellamada.extra.SEEK_POSITION", Math.max(getPosition(), 0));
        sendBroadcast(intent);
    }
}
