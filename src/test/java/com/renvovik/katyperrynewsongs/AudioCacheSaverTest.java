/*
 * Robolectric tests for saving the service's cache to a file and loading it back, driven by
 * SAVE_CACHE and LOAD_CACHE commands and checked through broadcasts and the service's getters.
 * Each load check uses a freshly started service, so any item it holds must have come from the
 * file.
 */
package com.renvovik.katyperrynewsongs;

import static com.renvovik.katyperrynewsongs.ServiceHost.extra;
import static com.renvovik.katyperrynewsongs.ServiceHost.intent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheSaverTest {

    private ServiceHost host;
    private ServiceController<AudioCacheService> controller;

    @Before
    public void setUp() {
        this.host = new ServiceHost();
        this.controller = this.host.start();
        AudioCacheService service = this.controller.get();
        // One item is fully downloaded and one only queued, so a reload is checked for both a
        // cached and an uncached entry.
        service.setItemState("http://h/one.mp3", 100, CacheItem.CacheStatus.DOWNLOADED);
        service.setFilePath("http://h/one.mp3", "/cache/one.mp3");
        service.setDownloaded("http://h/one.mp3", true);
        service.setStatus("http://h/two.mp3", CacheItem.CacheStatus.QUEUED);
    }

    private void command(String action, String... extras) {
        this.controller.withIntent(intent(action, extras)).startCommand(0, 2);
    }

    /** Loads the file into a new service and checks that both items came back. */
    private ServiceController<AudioCacheService> loadInNewService(String fileName) throws Exception {
        this.controller = this.host.start();
        this.command("LOAD_CACHE", "FILENAME", fileName);
        assertEquals(fileName, extra(this.host.await("LOADED"), "FILENAME"));
        AudioCacheService service = this.controller.get();
        assertEquals("/cache/one.mp3", service.getFilePath("http://h/one.mp3"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus("http://h/one.mp3"));
        assertTrue(service.isCached("http://h/one.mp3"));
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getStatus("http://h/two.mp3"));
        assertFalse(service.isCached("http://h/two.mp3"));
        return this.controller;
    }

    @Test
    public void savesUnderTheGivenOrTheDefaultName() throws Exception {
        this.command("SAVE_CACHE", "FILENAME", "mine.dat");
        assertEquals("mine.dat", extra(this.host.await("SAVED"), "FILENAME"));
        // With no FILENAME extra the service falls back to the name checked below.
        this.command("SAVE_CACHE");
        assertEquals("com.renvovik.katyperrynewsongs_cache.dat", extra(this.host.await("SAVED"), "FILENAME"));
        // Both names must exist in getFilesDir, where AudioCacheSaver writes.
        assertTrue(new File(this.host.application.getFilesDir(), "mine.dat").isFile());
        assertTrue(new File(this.host.application.getFilesDir(), "com.renvovik.katyperrynewsongs_cache.dat").isFile());
    }

    @Test
    public void loadsWhatWasSavedAndSavesItBackOnStop() throws Exception {
        this.command("SAVE_CACHE");
        this.host.await("SAVED");
        this.controller.destroy();
        // A status set after the reload must survive the save that follows this service's stop.
        this.loadInNewService("com.renvovik.katyperrynewsongs_cache.dat").get().setStatus("http://h/three.mp3", CacheItem.CacheStatus.ERROR);

        this.controller.destroy();
        Intent save = shadowOf(this.host.application).getNextStartedService();
        // The started saver intent is run directly on the test thread through onHandleIntent, so
        // its file is complete before the next load starts.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        assertEquals(CacheItem.CacheStatus.ERROR, this.loadInNewService("com.renvovik.katyperrynewsongs_cache.dat").get().getStatus("http://h/three.mp3"));
    }

    @Test
    public void reportsAMissingFile() throws Exception {
        this.command("LOAD_CACHE", "FILENAME", "missing.dat");
        // A missing file ends in ERROR with an empty FILE extra.
        assertEquals("", extra(this.host.await("ERROR"), "FILE"));
        // A failed load leaves the items already in the service untouched.
        assertEquals(CacheItem.CacheStatus.QUEUED, this.controller.get().getStatus("http://h/two.mp3"));
    }

    @Test
    public void holdsALoadBackUntilTheSaveEnds() throws Exception {
        this.command("SAVE_CACHE", "FILENAME", "mine.dat");
        this.command("LOAD_CACHE", "FILENAME", "mine.dat");
        Intent save = shadowOf(this.host.application).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        // Only the saver has been started; the load is held back, so no second service intent
        // exists yet.
        assertNull(shadowOf(this.host.application).getNextStartedService());
        Robolectric.buildService(AudioCacheSaver.class, save).create().startCommand(0, 1);
        this.host.await("SAVED");
        // LOADED arrives only after SAVED, and the loaded data includes the just-saved downloaded
        // item.
        this.host.await("LOADED");
        assertTrue(this.controller.get().isCached("http://h/one.mp3"));
    }
}
