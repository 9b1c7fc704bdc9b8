/*
 * Keeps cache state in a HashMap from uri to CacheItem and implements CacheStorage over it. Writes
 * go through item(), which creates entries on demand, while reads go through getItem(), which
 * never creates one; only setItemState and setStatus notify the listener. The Parcelable form is a
 * count followed by five fields per item, and CREATOR reads them back in exactly that order, which
 * is also the file format AudioCacheSaver writes and AudioCacheLoader reads.
 */
package com.renvovik.katyperrynewsongs;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items kept by uri. A setter makes the item when it is missing; a status change is
 * passed to the listener. The parcel carries every item but not the listener.
 */
public class AudioCacheMap implements CacheStorage, Parcelable {

    /**
     * One static instance for the whole process, so everything stored in it is seen by every
     * holder of the reference.
     */
    public static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                // Rebuilds entries through item(), so a uri listed twice ends as one entry holding
                // the later values; the new map has no listener, so no status events fire while
                // loading.
                CacheItem item = map.item(in.readString());
                // valueOf throws on a name that is not a CacheStatus constant, which
                // AudioCacheLoader turns into ERROR.
                item.status = CacheItem.CacheStatus.valueOf(in.readString());
                item.progress = in.readInt();
                item.filePath = in.readString();
                item.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private CacheStorage.CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Create-on-write: after any setter, even setProgress alone, isReady returns true for that
     * uri.
     */
    private CacheItem item(String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = new CacheItem();
            this.items.put(uri, item);
        }
        return item;
    }

    private void statusChanged(String uri, CacheItem.CacheStatus status) {
        if (this.listener != null) {
            this.listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public CacheItem getItem(String uri) {
        // Unknown uris get a detached default item, so writing to the result changes nothing in
        // the map.
        return this.items.containsKey(uri) ? this.items.get(uri) : CacheItem.empty();
    }

    /**
     * This app's folder on external storage.
     */
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.renvovik.katyperrynewsongs/cache").getPath();
    }

    @Override
    public void setListener(CacheStorage.CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        // Progress, path and downloaded changes are silent; only the status setters reach the
        // listener.
        this.item(uri).progress = progress;
    }

    @Override
    public void setItemState(String uri, int progress, CacheItem.CacheStatus status) {
        CacheItem item = this.item(uri);
        item.progress = progress;
        item.status = status;
        this.statusChanged(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheStatus status) {
        this.item(uri).status = status;
        this.statusChanged(uri, status);
    }

    @Override
    public void setFilePath(String uri, String filePath) {
        this.item(uri).filePath = filePath;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        this.item(uri).downloaded = downloaded;
    }

    @Override
    public boolean isReady(String uri) {
        return this.items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return this.getItem(uri).downloaded;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String uri) {
        return this.getItem(uri).status;
    }

    @Override
    public String getFilePath(String uri) {
        return this.getItem(uri).filePath;
    }

    @Override
    public String getFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return name != null ? name : "";
    }

    @Override
    public String createFilePath(String uri) {
        // Places the name in the external cache folder, so uris ending in the same segment resolve
        // to the same path.
        return new File(this.getCacheDirPath(), this.getFileName(uri)).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeString(item.filePath);
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }
}
