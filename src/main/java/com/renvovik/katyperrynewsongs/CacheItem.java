/*
 * Plain mutable record of one cached file, starting at NONE, zero progress, an empty path and not
 * downloaded.
 */
package com.renvovik.katyperrynewsongs;

/**
 * The state of one cached file.
 */
public class CacheItem {

    public CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
    public int progress;
    public String filePath = "";
    public boolean downloaded;

    /**
     * A new item each time, so a caller that changes it changes no cached state.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Constants travel by name in saved cache files, so renaming one makes older files fail to
     * load.
     */
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }
}
