/*
 * Contract between the cache's users and its store: setters take a uri and fill in one item,
 * getters read it back, and a single listener hears status changes.
 */
package com.renvovik.katyperrynewsongs;

/**
 * The audio cache as AudioCacheService and its map offer it: the state of each cached file, kept
 * by its uri.
 */
public interface CacheStorage {

    CacheItem getItem(String uri);

    String getCacheDirPath();

    void setListener(CacheStorage.CacheListener listener);

    void setProgress(String uri, int progress);

    void setItemState(String uri, int progress, CacheItem.CacheStatus status);

    void setStatus(String uri, CacheItem.CacheStatus status);

    void setFilePath(String uri, String filePath);

    void setDownloaded(String uri, boolean downloaded);

    boolean isReady(String uri);

    boolean isCached(String uri);

    CacheItem.CacheStatus getStatus(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    String createFilePath(String uri);

    interface CacheListener {

        /**
         * AudioCacheMap passes the item's uri here, not a bare file name.
         */
        void onStatusChanged(String fileName, CacheItem.CacheStatus status);
    }
}
