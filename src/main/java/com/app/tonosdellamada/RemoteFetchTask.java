package com.app.tonosdellamada;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast statistics page (/7.html on the stream's server): seven
 * comma-separated fields, current listeners, status, peak, max, unique listeners, bitrate and
 * the song title. Any failure gives StreamMetadata.empty().
 */
final class RemoteFetchTask extends AsyncTask<String, Void, StreamMetadata> implements PendingLoadTask {
    private MetadataListener listener;

    RemoteFetchTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        try {
            Uri stream = Uri.parse(uris[0]);
            URL page = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // The server sends the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten seconds each, in milliseconds, so a silent server ends as empty metadata.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return StreamMetadata.empty();
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Size is checked after each read, so the body ends at 16384 bytes or at most one
                // 1024-byte read past that. The chunk read once the limit is reached is dropped.
                for (int n; (n = in.read(buffer)) != -1 && body.size() < 16384; )
                    body.write(buffer, 0, n);
                // The song title may hold commas, so it is the rest after the sixth one.
                String[] fields = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
                if (fields.length < 7)
                    return StreamMetadata.empty();
                // A non-number in any of the first six fields throws, and the result is empty
                // metadata.
                return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Also covers an unparsable URI, a timeout and a short or malformed page.
            return StreamMetadata.empty();
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (!isCancelled() && listener != null)
            listener.onMetadataReceived(metadata);
    }
}
