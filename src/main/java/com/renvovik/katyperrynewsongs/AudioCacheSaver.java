/*
 * Serialises an AudioCacheMap into raw parcel bytes and writes them to a file in the app's files
 * folder, the inverse of AudioCacheLoader. The file is opened first, so an unopenable name ends in
 * ERROR before the map is written; FileOutputStream replaces any earlier content rather than
 * appending.
 */
package com.renvovik.katyperrynewsongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes AUDIO_CACHE, in its parcel form, to FILENAME in the app's files folder on its own thread
 * and answers with AudioCacheSaver SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.renvovik.katyperrynewsongs.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.renvovik.katyperrynewsongs.extra.AUDIO_CACHE");
        Intent reply = new Intent("com.renvovik.katyperrynewsongs.AudioCacheSaver.broadcast.SAVED");
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = new FileOutputStream(new File(this.getFilesDir(), fileName))) {
            cache.writeToParcel(parcel, 0);
            // marshall copies the whole parcel into one array written in a single call; the stream
            // closes before the finally block recycles the parcel.
            out.write(parcel.marshall());
        } catch (IOException e) {
            reply.setAction("com.renvovik.katyperrynewsongs.AudioCacheSaver.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        reply.addCategory("android.intent.category.DEFAULT");
        reply.putExtra("com.renvovik.katyperrynewsongs.extra.FILENAME", fileName);
        this.sendBroadcast(reply);
    }
}
