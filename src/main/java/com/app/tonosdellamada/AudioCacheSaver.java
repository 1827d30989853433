/*
 * Runs each save on the IntentService worker thread, one at a time. It reports through a broadcast
 * whose action ends in the result and which echoes FILENAME, so a receiver can tell which file the
 * result is for.
 */
package com.app.tonosdellamada;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the FILENAME index file in app storage and broadcasts SAVED or
 * ERROR; a save still queued when the service stops is CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.app.tonosdellamada.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.app.tonosdellamada.extra.AUDIO_CACHE");
        String result = "SAVED";
        // Checked before any I/O, so a stopped service writes nothing.
        if (stopped)
            result = "CANCELLED";
        else if (filename == null || filename.length() == 0 || map == null)
            result = "ERROR";
        else {
            try {
                // MODE_PRIVATE overwrites an earlier file of that name; a failure to open or write
                // sets the result to ERROR.
                DataOutputStream out = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE));
                try {
                    map.writeTo(out);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent outIntent = new Intent("com.app.tonosdellamada.AudioCacheSaver.broadcast." + result);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.app.tonosdellamada.extra.FILENAME", filename);
        sendBroadcast(outIntent);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
