/*
 * Robolectric tests of the DELETE command, which removes a cached file off the main thread and
 * reports DELETED or ERROR. Each test fakes a downloaded item by creating an empty file at the
 * item's own cache path and marking it downloaded.
 */
package com.renvovik.katyperrynewsongs;

import static com.renvovik.katyperrynewsongs.ServiceHost.extra;
import static com.renvovik.katyperrynewsongs.ServiceHost.intent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileDeleteTaskTest {

    private ServiceHost host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        this.host = new ServiceHost();
        this.controller = this.host.start();
        this.service = this.controller.get();
        // The cache folder must exist before createNewFile can place a file in it.
        new File(this.service.getCacheDirPath()).mkdirs();
    }

    /** A downloaded item whose path holds a file. */
    private File cached(String uri) throws Exception {
        File file = new File(this.service.createFilePath(uri));
        assertTrue(file.createNewFile());
        this.service.setFilePath(uri, file.getPath());
        this.service.setDownloaded(uri, true);
        return file;
    }

    @Test
    public void deletesEachCachedFile() throws Exception {
        for (String uri : new String[]{"http://h/one.mp3", "http://h/two.mp3"}) {
            File file = this.cached(uri);
            this.controller.withIntent(intent("DELETE", "FROM_URI", uri)).startCommand(0, 2);
            Intent deleted = this.host.await("DELETED");
            assertEquals(uri, extra(deleted, "FROM_URI"));
            assertEquals(file.getPath(), extra(deleted, "TO_PATH"));
            assertFalse(file.exists());
            assertFalse(this.service.isCached(uri));
            // A deleted item stays known but drops back to READY and no longer counts as cached.
            assertEquals(CacheItem.CacheStatus.READY, this.service.getStatus(uri));
        }
    }

    @Test
    public void deleteFinishingAfterDestroyStillReportsIt() throws Exception {
        File file = this.cached("http://h/late.mp3");
        this.controller.withIntent(intent("DELETE", "FROM_URI", "http://h/late.mp3")).startCommand(0, 2);
        // Destroying the service right after the command must not lose the reply; DELETED still
        // arrives and the file is gone.
        this.controller.destroy();
        assertEquals("http://h/late.mp3", extra(this.host.await("DELETED"), "FROM_URI"));
        assertFalse(file.exists());
    }

    @Test
    public void reportsAFileThatCannotBeDeleted() throws Exception {
        // A uri with no item gives false.
        assertFalse(this.service.deleteCachedFile("http://h/unknown.mp3"));
        File folder = new File(this.service.createFilePath("http://h/folder.mp3"));
        // A folder with a child in it cannot be removed by File.delete, which makes this deletion
        // fail on purpose.
        assertTrue(new File(folder, "inside").mkdirs());
        this.service.setFilePath("http://h/folder.mp3", folder.getPath());
        this.service.setDownloaded("http://h/folder.mp3", true);

        this.controller.withIntent(intent("DELETE", "FROM_URI", "http://h/folder.mp3")).startCommand(0, 2);
        Intent error = this.host.await("ERROR");
        assertEquals("http://h/folder.mp3", extra(error, "FILE"));
        // The error names the uri in FILE and the folder path in its message, and the item keeps
        // its cached flag.
        assertTrue(extra(error, "ERROR_MESSAGE").contains(folder.getPath()));
        assertTrue(folder.exists());
        assertTrue(this.service.isCached("http://h/folder.mp3"));
        // No DELETED broadcast may appear alongside the error.
        assertTrue(this.host.broadcasts.stream().noneMatch(intent -> intent.getAction().endsWith("DELETED")));
    }
}
