/*
 * Starts the Robolectric host services and a local HTTP server with two paths: a WAV body served
 * as audio/x-wav, and an HTML page served as text/html under a .wav name. Each test sends cache
 * intents straight to onStartCommand, then lets Host run what they started before checking files
 * and cache state.
 */
package com.app.tonosdellamada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * The audio cache through the service's intents, as the screens use it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // Port 0 lets the system pick a free port; uri() reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/bell.wav", "audio/x-wav", "RIFF....WAVE");
        serve("/page.wav", "text/html", "<html></html>");
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, String type, String body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            // The declared length is body.length(), which equals the byte count only because both
            // bodies are ASCII.
            exchange.sendResponseHeaders(200, body.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body.getBytes("UTF-8"));
            }
        });
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(AudioCacheService cache, String action, String extra, String value) throws Exception {
        cache.onStartCommand(new Intent("com.app.tonosdellamada.AudioCache.action." + action)
            .putExtra("com.app.tonosdellamada.extra." + extra, value), 0, 1);
        // Any work the intent started runs here, so the assertions after send see its finished
        // result.
        Host.runServices();
    }

    @Test
    public void aDownloadedSoundIsCachedUntilDeleted() throws Exception {
        String bell = uri("/bell.wav");
        send(Host.cache, "DOWNLOAD", "FROM_URI", bell);
        File file = new File(Host.cache.getPath(bell));
        assertTrue(file.exists());
        assertTrue(Host.cache.isCached(bell));
        assertEquals(CacheState.DOWNLOADED, Host.cache.getStatus(bell));

        send(Host.cache, "DELETE", "FROM_URI", bell);
        assertFalse(file.exists());
        assertFalse(Host.cache.isCached(bell));
    }

    @Test
    public void aPageIsRefused() throws Exception {
        String page = uri("/page.wav");
        // The .wav name is not enough: a text/html response must end in ERROR with no file left.
        send(Host.cache, "DOWNLOAD", "FROM_URI", page);
        assertEquals(CacheState.ERROR, Host.cache.getStatus(page));
        assertFalse(new File(Host.cache.getPath(page)).exists());
    }

    @Test
    public void aSavedIndexLoadsBack() throws Exception {
        String bell = uri("/bell.wav");
        send(Host.cache, "DOWNLOAD", "FROM_URI", bell);
        send(Host.cache, "SAVE_CACHE", "FILENAME", "test_cache.dat");

        // A fresh service instance must rebuild the entry, with the same path, from the saved
        // index file alone.
        AudioCacheService other = Robolectric.setupService(AudioCacheService.class);
        send(other, "LOAD_CACHE", "FILENAME", "test_cache.dat");
        assertTrue(other.hasEntry(bell));
        assertTrue(other.isCached(bell));
        assertEquals(Host.cache.getPath(bell), other.getPath(bell));
    }
}
