/*
 * A manual run rather than a check: it has no assertions and only prints, driving the real service
 * against a live URL.
 */
package com.renvovik.katyperrynewsongs;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Paths;

/**
 * The start, with Robolectric as Android: starts AudioCacheService with START, then DOWNLOAD of
 * the URL given as -Durl, and prints every AudioCache broadcast with its extras. External storage
 * is target/example-storage, so the stored copy stays after the run.
 * mvn -q test -Dtest=DownloadExample -Durl=http://127.0.0.1:8000/song.mp3
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void download() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target/example-storage").toAbsolutePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ServiceHost host = new ServiceHost();
        ServiceController<AudioCacheService> controller = host.start();
        controller.withIntent(ServiceHost.intent("DOWNLOAD", "FROM_URI", System.getProperty("url"))).startCommand(0, 2);
        boolean done = false;
        long deadline = System.currentTimeMillis() + 60000;
        // Polls every 10 ms, pumping the host and printing only broadcasts not yet printed, until
        // a final action appears or 60 seconds pass.
        for (int printed = 0; !done && System.currentTimeMillis() < deadline; Thread.sleep(10)) {
            host.pump();
            for (; printed < host.broadcasts.size(); printed++) {
                Intent intent = host.broadcasts.get(printed);
                // Keeps the part after the last dot, e.g. an action ending in
                // ".broadcast.DOWNLOADED" prints as DOWNLOADED, and each extra key is shortened
                // the same way.
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                StringBuilder line = new StringBuilder(action);
                for (String key : intent.getExtras().keySet()) {
                    line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
                }
                System.out.println(line);
                // DOWNLOADED, ALREADY_IN_CACHE and ERROR end the run; progress broadcasts such as
                // DOWNLOADING do not.
                done |= action.equals("DOWNLOADED") || action.equals("ALREADY_IN_CACHE") || action.equals("ERROR");
            }
        }
        // Runs after a timeout as well, so the service's receivers are released either way.
        controller.destroy();
    }
}
