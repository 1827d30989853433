/*
 * Downloads one HTTP resource to a local path on the IntentService worker thread, taking queued
 * requests one at a time, and reports progress and outcome as broadcasts. A cancel intent is seen
 * in onStartCommand on the main thread and marks its URI in the shared cancelled set, which the
 * worker checks between chunks. A download checks for a 200 response, refuses listed content
 * types, and broadcasts DOWNLOADING. It then streams into a ".part" file and renames it to the
 * target, or deletes it on cancel or failure. Each broadcast carries FROM_URI, and errors also
 * carry an ERROR_MESSAGE.
 */
package com.app.tonosdellamada;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR. A response of one of the UNACCEPTABLE_MIME_TYPES is
 * refused. A CANCEL intent stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    // URIs whose download was cancelled; set on the main thread, read on the worker.
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread even while the worker is busy, so a cancel takes effect at
        // once; handled only in onHandleIntent, it would wait behind the running download.
        if (intent != null && "com.app.tonosdellamada.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelled.add(intent.getStringExtra("com.app.tonosdellamada.extra.FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Download requests carry no action; cancel intents still reach the queue through
        // super.onStartCommand and are dropped here.
        if (intent == null || intent.getAction() != null)
            return;
        String from = intent.getStringExtra("com.app.tonosdellamada.extra.FROM_URI");
        String to = intent.getStringExtra("com.app.tonosdellamada.extra.TO_PATH");
        // A cancel recorded before this download begins is dropped, so only a cancel that arrives
        // while it runs stops it.
        cancelled.remove(from);
        try {
            // A null or malformed FROM_URI throws MalformedURLException, an IOException, and ends
            // as an ERROR broadcast.
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra("com.app.tonosdellamada.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            try {
                int code = connection.getResponseCode();
                // Any other code, including 206 or 304, is reported as an error such as "HTTP
                // 404", without writing a file.
                if (code != HttpURLConnection.HTTP_OK) {
                    broadcast("ERROR", from, null, "HTTP " + code);
                    return;
                }
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra("com.app.tonosdellamada.extra.UNACCEPTABLE_MIME_TYPES");
                if (type != null && refused != null)
                    for (String mimeType : refused)
                        if (type.toLowerCase(Locale.US).startsWith(mimeType)) {
                            broadcast("ERROR", from, null, "Unacceptable type " + type);
                            return;
                        }
                broadcast("DOWNLOADING", from, to, null);
                // Written beside the target first, so a cancelled or broken download leaves no file.
                File part = new File(to + ".part");
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    // Cancel is checked after each read, so a chunk already read when the mark is
                    // seen is not written.
                    for (int n; (n = in.read(buffer)) != -1 && !cancelled.contains(from); )
                        out.write(buffer, 0, n);
                } finally {
                    // Both streams close even when a read or write throws; that IOException then
                    // reaches the outer catch.
                    out.close();
                    in.close();
                }
                // remove both tests and clears the mark, so a cancel arriving just after the last
                // chunk still discards a complete file.
                if (cancelled.remove(from)) {
                    part.delete();
                    broadcast("CANCELLED", from, null, null);
                } else if (part.renameTo(new File(to))) {
                    Intent done = newBroadcast("DOWNLOADED", from, to);
                    // AUTOPLAY is copied from the request and defaults to false.
                    done.putExtra("com.app.tonosdellamada.extra.AUTOPLAY", intent.getBooleanExtra("com.app.tonosdellamada.extra.AUTOPLAY", false));
                    sendBroadcast(done);
                } else {
                    part.delete();
                    broadcast("ERROR", from, null, "Unable to write " + to);
                }
            } finally {
                // Runs on every path, including the early returns for a bad code or a refused
                // type.
                connection.disconnect();
            }
        } catch (IOException e) {
            // The message is the exception's class and text; TO_PATH is left out of error
            // broadcasts.
            broadcast("ERROR", from, null, e.toString());
        }
    }

    /**
     * The action is the prefix plus name, for example "...broadcast.DOWNLOADED"; TO_PATH is added
     * only when given.
     */
    private Intent newBroadcast(String name, String from, String to) {
        Intent intent = new Intent("com.app.tonosdellamada.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.tonosdellamada.extra.FROM_URI", from);
        if (to != null)
            intent.putExtra("com.app.tonosdellamada.extra.TO_PATH", to);
        return intent;
    }

    private void broadcast(String name, String from, String to, String errorMessage) {
        Intent intent = newBroadcast(name, from, to);
        if (errorMessage != null)
            intent.putExtra("com.app.tonosdellamada.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }
}
