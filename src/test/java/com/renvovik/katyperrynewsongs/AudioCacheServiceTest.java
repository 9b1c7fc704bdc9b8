/*
 * Robolectric tests of the cache service's lifecycle and its in-process API: receiver registration
 * across start and destroy, and direct use of the cache through the bound ServiceBinder, with
 * events going both to a listener and out as STATUS_CHANGE broadcasts.
 */
package com.renvovik.katyperrynewsongs;

import static com.renvovik.katyperrynewsongs.ServiceHost.extra;
import static com.renvovik.katyperrynewsongs.ServiceHost.intent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private ServiceHost host;

    @Before
    public void setUp() {
        // Every test starts with external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        this.host = new ServiceHost();
    }

    @Test
    public void startRegistersTheReceiversAndStopUnregistersThem() {
        // Counts relative to the receivers already registered, so only the service's own three are
        // checked.
        int before = shadowOf(this.host.application).getRegisteredReceivers().size();
        ServiceController<AudioCacheService> controller = this.host.start();
        assertEquals(before + 3, shadowOf(this.host.application).getRegisteredReceivers().size());
        controller.destroy();
        assertEquals(before, shadowOf(this.host.application).getRegisteredReceivers().size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientUsesTheCacheAndHearsStatusChanges() throws Exception {
        ServiceController<AudioCacheService> controller = this.host.start();
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(intent("START"))).getService();
        List<String> heard = new ArrayList<>();
        // The lambda records each event as uri and status, in call order.
        service.setListener((fileName, status) -> heard.add(fileName + " " + status));
        service.setStatus("http://h/a.mp3", CacheItem.CacheStatus.READY);
        service.setItemState("http://h/b.mp3", 40, CacheItem.CacheStatus.DOWNLOADING);

        assertEquals(CacheItem.CacheStatus.READY, service.getItem("http://h/a.mp3").status);
        assertEquals(40, service.getItem("http://h/b.mp3").progress);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, service.getStatus("http://h/b.mp3"));
        assertTrue(service.isReady("http://h/a.mp3") && service.isReady("http://h/b.mp3"));
        assertEquals(List.of("http://h/a.mp3 READY", "http://h/b.mp3 DOWNLOADING"), heard);
        // Each status change is broadcast as well, in the same order: first a.mp3 as READY, then
        // b.mp3.
        assertEquals("READY", extra(this.host.await("STATUS_CHANGE"), "STATUS"));
        assertEquals("http://h/b.mp3", extra(this.host.await("STATUS_CHANGE"), "FILE"));
        // An unknown uri reads as the default NONE without being added.
        assertEquals(CacheItem.CacheStatus.NONE, service.getStatus("http://h/c.mp3"));
        assertFalse(service.isReady("http://h/c.mp3"));

        controller.destroy();
        // Destroying the service empties the cache, so a.mp3 reads back as a default item.
        assertEquals(CacheItem.CacheStatus.NONE, service.getStatus("http://h/a.mp3"));
        assertEquals("", service.getFilePath("http://h/a.mp3"));
        assertFalse(service.isReady("http://h/a.mp3"));
    }
}
