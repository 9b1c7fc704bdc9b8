/*
 * Robolectric tests that run real downloads through the cache service against a local HTTP server,
 * checking the broadcasts, the stored bytes and the item state. The server's answer is chosen by
 * the requested path, so each test picks its case by the name it asks for.
 */
package com.renvovik.katyperrynewsongs;

import static com.renvovik.katyperrynewsongs.ServiceHost.extra;
import static com.renvovik.katyperrynewsongs.ServiceHost.intent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    private ServiceHost host;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        this.host = new ServiceHost();
        // Port 0 lets the system pick a free port; base is built from the one actually bound.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            // Each body is the request path itself, e.g. "/one.mp3" answers with those eight
            // bytes, which lets the test compare stored content against the name.
            byte[] body = name.getBytes(StandardCharsets.UTF_8);
            // Paths ending in .html are labelled text/html with a charset parameter, everything
            // else audio/mpeg; paths starting with /missing get status 404.
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(name.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        this.server.start();
        this.base = "http://127.0.0.1:" + this.server.getAddress().getPort();
        this.controller = this.host.start();
    }

    @After
    public void tearDown() {
        this.server.stop(0);
    }

    private void download(String uri, boolean overwrite, boolean autoPlay) {
        Intent intent = intent("DOWNLOAD", "FROM_URI", uri);
        // OVERWRITE and AUTOPLAY are always sent, so each call states both explicitly.
        intent.putExtra(ServiceHost.PACKAGE + "extra.OVERWRITE", overwrite);
        intent.putExtra(ServiceHost.PACKAGE + "extra.AUTOPLAY", autoPlay);
        this.controller.withIntent(intent).startCommand(0, 2);
    }

    @Test
    public void downloadsEachFileIntoTheCacheFolder() throws Exception {
        AudioCacheService service = this.controller.get();
        for (String name : new String[]{"/one.mp3", "/two.mp3"}) {
            // AUTOPLAY is true only for /one.mp3, so the DOWNLOADED check below proves the flag is
            // carried through per request.
            this.download(this.base + name, false, name.startsWith("/one"));
            assertEquals(this.base + name, extra(this.host.await("DOWNLOADING"), "FROM_URI"));
            Intent done = this.host.await("DOWNLOADED");
            assertEquals(name.startsWith("/one"), done.getBooleanExtra(ServiceHost.PACKAGE + "extra.AUTOPLAY", false));
            File file = new File(extra(done, "TO_PATH"));
            // The stored file must sit directly in the cache folder.
            assertEquals(new File(service.getCacheDirPath()), file.getParentFile());
            assertArrayEquals(name.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
            assertTrue(service.isCached(this.base + name));
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(this.base + name));
        }

        this.download(this.base + "/one.mp3", false, false);
        // A second request without OVERWRITE is answered from the cache, while OVERWRITE forces a
        // fresh download.
        assertEquals(this.base + "/one.mp3", extra(this.host.await("ALREADY_IN_CACHE"), "FROM_URI"));
        this.download(this.base + "/one.mp3", true, false);
        assertEquals(this.base + "/one.mp3", extra(this.host.await("DOWNLOADED"), "FROM_URI"));
    }

    @Test
    public void refusesAnHtmlAnswerAndStoresNothing() throws Exception {
        this.download(this.base + "/page.html", false, false);
        Intent error = this.host.await("ERROR");
        assertEquals(this.base + "/page.html", extra(error, "FILE"));
        // The html answer is refused by its content type, so the message names text/html and no
        // file exists at the item's path.
        assertTrue(extra(error, "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, this.controller.get().getStatus(this.base + "/page.html"));
        assertFalse(new File(this.controller.get().getFilePath(this.base + "/page.html")).exists());
    }

    @Test
    public void reportsAnHttpErrorStatus() throws Exception {
        this.download(this.base + "/missing.mp3", false, false);
        // The 404 shows up in the message and the item is not marked cached.
        assertTrue(extra(this.host.await("ERROR"), "ERROR_MESSAGE").contains("404"));
        assertFalse(this.controller.get().isCached(this.base + "/missing.mp3"));
    }

    @Test
    public void startsNothingWithoutAUriOrStorage() {
        // Neither an empty uri nor removed storage starts a download service or creates an item.
        this.download("", false, false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        this.download(this.base + "/one.mp3", false, false);
        assertNull(shadowOf(this.host.application).getNextStartedService());
        assertFalse(this.controller.get().isReady(this.base + "/one.mp3"));
    }
}
