/*
 * Turns a file of raw parcel bytes back into an AudioCacheMap inside a worker intent service and
 * reports the outcome by broadcast. The bytes are copied into a pooled Parcel, rewound and handed
 * to the map's CREATOR, so the read order must stay in step with AudioCacheMap.writeToParcel.
 */
package com.renvovik.katyperrynewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads FILENAME, as AudioCacheSaver wrote it, back into an AudioCacheMap on its own thread and
 * answers with AudioCacheLoader LOADED, carrying the map as AUDIO_CACHE, or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.renvovik.katyperrynewsongs.extra.FILENAME");
        Intent reply = new Intent("com.renvovik.katyperrynewsongs.AudioCacheLoader.broadcast.LOADED");
        Parcel parcel = Parcel.obtain();
        try {
            byte[] data = Files.readAllBytes(new File(this.getFilesDir(), fileName).toPath());
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end of the data; without rewinding,
            // createFromParcel would start reading past the items.
            parcel.setDataPosition(0);
            reply.putExtra("com.renvovik.katyperrynewsongs.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (IOException | RuntimeException e) {
            // A missing file, or one that does not hold a map.
            reply.setAction("com.renvovik.katyperrynewsongs.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        reply.addCategory("android.intent.category.DEFAULT");
        // Both LOADED and ERROR carry the requested name, so a receiver can tell which file the
        // answer is about.
        reply.putExtra("com.renvovik.katyperrynewsongs.extra.FILENAME", fileName);
        this.sendBroadcast(reply);
    }
}
