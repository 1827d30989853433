/*
 * Checks the two metadata tasks, each of which hands its result to a callback. Tasks run inline on
 * execute, and Host.idle then lets any result posted to the main looper arrive before the fields
 * are read. MetadataLoader is given shadow tags for an asset and must report them, and must report
 * nothing once cancelled. RemoteFetchTask reads a comma-separated statistics page from a local
 * HTTP server, and a server error must yield the shared empty result.
 */
package com.app.tonosdellamada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private MetadataResult result;
    private StreamMetadata stream;

    @Before
    public void setUp() throws Exception {
        // With this executor each AsyncTask's background step runs inside execute on the test
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which streamUri reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(int status, String body) {
        // Only /7.html is served, so a test passes only if the task requests that path; a second
        // call in one test would register the same path twice, which the server rejects.
        server.createContext("/7.html", exchange -> {
            // The content length is the byte count, which differs from the character count for
            // non-ASCII bodies.
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private String streamUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @Test
    public void anAssetsTagsReachTheCallback() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio38970/tone1.wav");
        // The tags are keyed by the asset's descriptor, offset and length, the same triple the
        // loader must hand the retriever for them to be found.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Old phone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Rings");
        new MetadataLoader(r -> result = r).execute(afd);
        Host.idle();
        assertEquals("Old phone", result.title);
        assertEquals("The Bells", result.getArtist());
        assertEquals("Rings", result.getAlbum());

        result = null;
        MetadataLoader cancelled = new MetadataLoader(r -> result = r);
        // The task is cancelled before it starts, and the result staying null shows the callback
        // is not called for a cancelled task.
        cancelled.cancel(true);
        cancelled.execute(afd);
        Host.idle();
        assertNull(result);
    }

    @Test
    public void aStreamsStatisticsPageGivesItsFields() {
        // The fields come in order: 12 current, 1 status, 40 peak, 100 max, 9 unique and 128
        // bitrate, then the song title, which keeps its own comma.
        serve(200, "<html><body>12,1,40,100,9,128,Song, with a comma</body></html>");
        new RemoteFetchTask(m -> stream = m).execute(streamUri());
        Host.idle();
        assertEquals(12, stream.getCurrentListeners());
        assertEquals(1, stream.getStreamStatus());
        assertEquals(40, stream.getPeakListeners());
        assertEquals(100, stream.getMaxListeners());
        assertEquals(9, stream.getUniqueListeners());
        assertEquals(128, stream.getBitrate());
        assertEquals("Song, with a comma", stream.getSongTitle());
    }

    @Test
    public void aFailingServerGivesNoStatistics() {
        serve(500, "down");
        new RemoteFetchTask(m -> stream = m).execute(streamUri());
        Host.idle();
        // assertSame checks identity, so a failure must yield the one shared empty instance and
        // not a new empty object.
        assertSame(StreamMetadata.empty(), stream);
    }
}
