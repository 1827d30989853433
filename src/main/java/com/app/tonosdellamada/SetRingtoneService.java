package com.app.tonosdellamada;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a sound as the default ringtone, notification or alarm sound: copies it into the matching
 * public folder of external storage, enters it in MediaStore and makes it the default of its
 * type, then broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.app.tonosdellamada.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.app.tonosdellamada.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.app.tonosdellamada.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            if (item != null) {
                File file = copyToExternalStorage(item, folder, type);
                Uri uri = addToMediaStore(file, item.getTitle(), type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = "RINGTONE_SET";
                }
            }
        } catch (IOException | RuntimeException e) {
            // result stays ERROR
        }
        Intent outIntent = new Intent("com.app.tonosdellamada.SetRingtoneService." + result);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.app.tonosdellamada.SetRingtoneService.RINGTONE_TYPE", type);
        sendBroadcast(outIntent);
    }

    private File copyToExternalStorage(AudioItem item, String folder, int type) throws IOException {
        String name = item.getUri().substring(item.getUri().lastIndexOf('/') + 1);
        InputStream in = item.isAsset()
            ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri())
            : new FileInputStream(item.getUri());
        try {
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            dir.mkdirs();
            File file = new File(dir, name);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            } finally {
                out.close();
            }
            return file;
        } finally {
            in.close();
        }
    }

    // Replaces any earlier entry of the same file; the flag of the type marks the new one.
    private Uri addToMediaStore(File file, String title, int type) {
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        String extension = path.substring(path.lastIndexOf('.') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "wav".equalsIgnoreCase(extension) ? "audio/x-wav" : "audio/" + extension);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        return resolver.insert(contentUri, values);
    }
}
