/*
 * Reads the sound, its asset folder and the sound type from the intent's extras and does the
 * MediaStore work on the IntentService worker thread. It reports the outcome as one broadcast
 * whose action ends in RINGTONE_SET or ERROR, carrying the type back. A null item, a null entry
 * URI, or any IOException or RuntimeException along the way leaves the result at ERROR.
 */
package com.app.tonosdellamada;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a sound as the default ringtone, notification or alarm sound: enters it in MediaStore in
 * the matching public folder of external storage, copies the sound there and makes it the default
 * of its type, then broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * IntentService uses this name for its worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.app.tonosdellamada.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.app.tonosdellamada.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra counts as a ringtone; the same int goes back in the broadcast so a
        // receiver can tell which default was meant.
        int type = intent.getIntExtra("com.app.tonosdellamada.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and becomes RINGTONE_SET only after the copy has finished and the
        // default has been set without an exception.
        String result = "ERROR";
        try {
            // With no item, no MediaStore work is done and the broadcast is ERROR.
            Uri uri = item != null ? addToMediaStore(item, folder, type) : null;
            if (uri != null) {
                // An exception thrown here, after the copy, still leaves the broadcast at ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // result stays ERROR
        }
        // The action is the fixed prefix plus the result, e.g.
        // "com.app.tonosdellamada.SetRingtoneService.ERROR".
        Intent outIntent = new Intent("com.app.tonosdellamada.SetRingtoneService." + result);
        // Every category of a broadcast must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to match.
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.app.tonosdellamada.SetRingtoneService.RINGTONE_TYPE", type);
        sendBroadcast(outIntent);
    }

    /**
     * The sound's entry in the folder of its type, made anew or taken over from an earlier copy of
     * the same file, with the sound copied into it; the flag of the type marks it.
     */
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // Asset sounds open from the app's assets, under folder when it is non-empty, so folder
        // "Audio39012" and uri "beep.wav" give "Audio39012/beep.wav". Any other sound opens uri as
        // a file path.
        InputStream in = item.isAsset()
            ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri())
            : new FileInputStream(item.getUri());
        try {
            // The text after the last '/', or the whole uri when it has none; e.g.
            // "sounds/ding.ogg" gives "ding.ogg".
            String name = item.getUri().substring(item.getUri().lastIndexOf('/') + 1);
            // Notifications and alarms go to their public folders and every other type to
            // Ringtones. This string, with its trailing '/', is both stored and matched in the
            // lookup below.
            String directory = (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES) + "/";
            // The text after the last '.', or the whole name when there is no dot; "ding.ogg"
            // gives MIME "audio/ogg", and "wav" in any case gives "audio/x-wav".
            String extension = name.substring(name.lastIndexOf('.') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "wav".equalsIgnoreCase(extension) ? "audio/x-wav" : "audio/" + extension);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // Only the flag of the type is set; any other type value lands in Ringtones with none
            // of the three flags set.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri = null;
            // Finds an entry with the same folder and display name, so setting the same sound
            // twice reuses one entry.
            Cursor cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[]{directory, name}, null);
            try {
                // Only the first match is reused; the update overwrites its title, MIME type and
                // type flags with the new values.
                if (cursor != null && cursor.moveToFirst()) {
                    uri = ContentUris.withAppendedId(collection, cursor.getLong(0));
                    resolver.update(uri, values, null, null);
                }
            } finally {
                // The cursor is closed even when the update throws.
                if (cursor != null)
                    cursor.close();
            }
            // With no earlier entry, a new one is inserted. A null from insert returns null, which
            // onHandleIntent reports as ERROR.
            if (uri == null)
                uri = resolver.insert(collection, values);
            if (uri == null)
                return null;
            // Mode "wt" truncates, so a shorter sound that replaces a longer earlier copy leaves
            // none of the old bytes behind.
            OutputStream out = resolver.openOutputStream(uri, "wt");
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1.
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            } finally {
                out.close();
            }
            return uri;
        } finally {
            // The input is closed on every path, including the early null return and a failed
            // query or copy.
            in.close();
        }
    }
}
