/*
 * Test helper that drives AudioCache services under Robolectric and collects their broadcasts for
 * assertions. The constructor registers one receiver for every AudioCache broadcast action, so the
 * shared broadcasts list fills as the main looper runs. pump starts any services queued with
 * startService, then idles the main looper so that pending broadcasts are delivered. await repeats
 * pump until a broadcast with the wanted action appears, removes it from the list and returns it.
 * intent and extra build and read the prefixed action and extra names.
 */
package com.renvovik.katyperrynewsongs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Android's part for tests and the example: starts the services that startService only records
 * under Robolectric, and keeps every AudioCache broadcast.
 */
class ServiceHost {

    static final String PACKAGE = "com.renvovik.katyperrynewsongs.";
    static final String[] BROADCASTS = {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"};

    final Application application = RuntimeEnvironment.getApplication();
    /**
     * Filled only on the main looper, so entries appear only after pump idles it.
     */
    final List<Intent> broadcasts = new ArrayList<>();

    ServiceHost() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory("android.intent.category.DEFAULT");
        for (String action : BROADCASTS) {
            filter.addAction(PACKAGE + "AudioCache.broadcast." + action);
        }
        this.application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Extras come as name/value pairs, so intent("X", "a", "b") adds extra "…extra.a" = "b"; an
     * odd count throws at extras[i + 1].
     */
    static Intent intent(String action, String... extras) {
        Intent intent = new Intent(PACKAGE + "AudioCache.action." + action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(PACKAGE + "extra." + extras[i], extras[i + 1]);
        }
        return intent;
    }

    ServiceController<AudioCacheService> start() {
        // Flags 0 and start id 1; the same arguments are used for every service that
        // runStartedServices starts.
        return Robolectric.buildService(AudioCacheService.class, intent("START")).create().startCommand(0, 1);
    }

    /** Creates and starts each service that was asked for since the last call. */
    @SuppressWarnings("unchecked")
    void runStartedServices() throws ClassNotFoundException {
        for (Intent intent = shadowOf(this.application).getNextStartedService(); intent != null; intent = shadowOf(this.application).getNextStartedService()) {
            // The intent must name an explicit component, or getComponent returns null here.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /** Runs the services asked for, then what the main looper holds: broadcasts and results. */
    void pump() throws ClassNotFoundException {
        this.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until a broadcast with this action has come. */
    Intent await(String action) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            this.pump();
            for (Intent intent : this.broadcasts) {
                if (intent.getAction().equals(PACKAGE + "AudioCache.broadcast." + action)) {
                    // Returning right after the removal keeps the for-each loop from stepping on
                    // past the changed list.
                    this.broadcasts.remove(intent);
                    return intent;
                }
            }
            // Gives background work time to post results before the next pump.
            Thread.sleep(10);
        }
        // fail throws, so the null return is only there to satisfy the compiler.
        fail("no " + action + " broadcast");
        return null;
    }

    static String extra(Intent intent, String name) {
        return intent.getStringExtra(PACKAGE + "extra." + name);
    }
}
