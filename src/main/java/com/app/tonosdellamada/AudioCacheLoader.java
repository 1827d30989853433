package com.app.tonosdellamada;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the FILENAME index file from app storage and broadcasts LOADED with the map, or ERROR;
 * a load still queued when the service stops is CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.app.tonosdellamada.extra.FILENAME");
        // Starts as ERROR, so a missing or empty filename, or a failed read, needs no further
        // step.
        Intent outIntent = new Intent("com.app.tonosdellamada.AudioCacheLoader.broadcast.ERROR");
        // Set by onDestroy; a load handled after that reports CANCELLED without touching the file.
        if (stopped)
            outIntent.setAction("com.app.tonosdellamada.AudioCacheLoader.broadcast.CANCELLED");
        else if (filename != null && filename.length() > 0) {
            try {
                DataInputStream in = new DataInputStream(openFileInput(filename));
                try {
                    // An unknown state name in the file makes readFrom throw
                    // IllegalArgumentException, caught below as ERROR.
                    outIntent.putExtra("com.app.tonosdellamada.extra.AUDIO_CACHE", AudioCacheMap.readFrom(in));
                    outIntent.setAction("com.app.tonosdellamada.AudioCacheLoader.broadcast.LOADED");
                } finally {
                    in.close();
                }
            } catch (IOException | IllegalArgumentException e) {
                // No index or a broken one: ERROR.
            }
        }
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME goes back as received, null included, so receivers can tell which index the
        // result belongs to.
        outIntent.putExtra("com.app.tonosdellamada.extra.FILENAME", filename);
        sendBroadcast(outIntent);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
