/*
 * Reports external storage usable only when mounted read-write; a read-only mount counts as
 * unavailable.
 */
package com.renvovik.katyperrynewsongs;

import android.os.Environment;

public final class StorageUtils {

    private StorageUtils() {
    }

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
