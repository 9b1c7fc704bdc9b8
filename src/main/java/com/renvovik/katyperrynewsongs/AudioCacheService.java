/*
 * Keeps an in-memory table of cached audio items and drives its downloads, deletions, saves and
 * loads through helper services, talking to them and to the app by broadcasts. Each CacheStorage
 * call is forwarded to the held table, with empty, false or NONE answers once onDestroy has set it
 * to null. onCreate puts a listener on the table that rebroadcasts status changes, and registers
 * three receivers. queueDownload, saveCache and loadCache start helper services, and those
 * receivers turn their result broadcasts into table updates and this service's own broadcasts. A
 * load asked for during a save waits in pendingLoadFileName until the saver reports back.
 */
package com.renvovik.katyperrynewsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStorage {

    /**
     * Each receiver field is null while its receiver is not registered; onCreate registers only
     * when the field is null and onDestroy unregisters and clears it, so a receiver is never
     * registered twice.
     */
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Set through setListener; each table listener installed here calls it after sending the
     * STATUS_CHANGE broadcast.
     */
    private CacheStorage.CacheListener listener;
    /**
     * Name of the table file the loader is working on, or empty; loader broadcasts for any other
     * name are ignored, and loadCache will not start a second load of the same name while it is
     * set.
     */
    private String loadingFileName;
    /**
     * Name of the table file the saver is working on, or empty; it filters saver broadcasts and
     * blocks a repeat save of the same name, as loadingFileName does for loads.
     */
    private String savingFileName;
    /**
     * Read by onStartCommand to decide whether a LOAD_CACHE request must wait for the running
     * save.
     */
    private boolean saving;
    private boolean loading;
    /**
     * Name of the last table file that loaded; onDestroy saves the table back under it, and while
     * it is empty saveCache ignores that call.
     */
    String loadedFileName = "";
    /**
     * A load deferred because a save was running; the saver receiver starts it on SAVED, CANCELLED
     * or ERROR, and the matching load clears it.
     */
    String pendingLoadFileName = "";
    /**
     * Replaced wholesale by the loader receiver and set to null by onDestroy, so every forwarding
     * method checks it for null.
     */
    CacheStorage cache;
    private final Handler handler = new Handler();

    /**
     * Builds a table at once so forwarding calls work even before onCreate runs.
     */
    public AudioCacheService() {
        this.cache = new AudioCacheMap();
    }

    /**
     * The getters from here on return the table's answer, or a neutral value when the table is
     * null, e.g. CacheItem.empty() here, false for isReady and isCached, NONE for getStatus and ""
     * for paths and names.
     */
    @Override
    final public CacheItem getItem(String uri) {
        return this.cache != null ? this.cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    final public String getCacheDirPath() {
        return this.cache != null ? this.cache.getCacheDirPath() : "";
    }

    /**
     * Stores only the outside listener; the table's own listener is set in onCreate and again
     * after each load.
     */
    @Override
    final public void setListener(CacheStorage.CacheListener listener) {
        this.listener = listener;
    }

    /**
     * The setters from here on do nothing when the table is null, so updates arriving after
     * onDestroy are dropped.
     */
    @Override
    final public void setProgress(String uri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(uri, progress);
        }

    }

    @Override
    final public void setItemState(String uri, int progress, CacheItem.CacheStatus status) {
        if (this.cache != null) {
            this.cache.setItemState(uri, progress, status);
        }

    }

    @Override
    final public void setStatus(String uri, CacheItem.CacheStatus status) {
        if (this.cache != null) {
            this.cache.setStatus(uri, status);
        }

    }

    @Override
    final public void setFilePath(String uri, String filePath) {
        if (this.cache != null) {
            this.cache.setFilePath(uri, filePath);
        }

    }

    @Override
    final public void setDownloaded(String uri, boolean downloaded) {
        if (this.cache != null) {
            this.cache.setDownloaded(uri, downloaded);
        }

    }

    @Override
    final public boolean isReady(String uri) {
        return this.cache != null ? this.cache.isReady(uri) : false;
    }

    @Override
    final public boolean isCached(String uri) {
        return this.cache != null ? this.cache.isCached(uri) : false;
    }

    @Override
    final public CacheItem.CacheStatus getStatus(String uri) {
        return this.cache != null ? this.cache.getStatus(uri) : CacheItem.CacheStatus.NONE;
    }

    @Override
    final public String getFilePath(String uri) {
        return this.cache != null ? this.cache.getFilePath(uri) : "";
    }

    @Override
    final public String getFileName(String uri) {
        return this.cache != null ? this.cache.getFileName(uri) : "";
    }

    @Override
    final public String createFilePath(String uri) {
        return this.cache != null ? this.cache.createFilePath(uri) : "";
    }

    /**
     * Returns true when the file is already in the cache or a download was started, and false when
     * the table is null, the name is null or empty, or StorageUtils reports no storage. With
     * overwrite false, a cached entry whose file still exists is marked READY and announced as
     * ALREADY_IN_CACHE with no download.
     */
    public final boolean queueDownload(final String fileName, boolean overwrite, boolean autoPlay) {
        if (this.cache != null && fileName != null && fileName.length() > 0) {
            // An entry marked cached whose file has gone from disk falls through to a fresh
            // download; overwrite true always downloads.
            if (!overwrite && this.cache.isCached(fileName)) {
                final String path = this.cache.getFilePath(fileName);
                final File file = new File(path);
                if (file.exists()) {
                    // READY is set before the broadcast goes out, so a receiver asking the service
                    // for the status already sees it.
                    this.cache.setStatus(fileName, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.renvovik.katyperrynewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.renvovik.katyperrynewsongs.extra.FROM_URI", fileName);
                    intent.putExtra("com.renvovik.katyperrynewsongs.extra.TO_PATH", path);
                    intent.putExtra("com.renvovik.katyperrynewsongs.extra.AUTOPLAY", autoPlay);
                    this.sendBroadcast(intent);
                    return true;
                }
            }

            if (StorageUtils.isAvailable()) {
                // QUEUED marks the item until the downloader's DOWNLOADING broadcast reaches
                // FileDownloaderReceiver.
                this.cache.setStatus(fileName, CacheItem.CacheStatus.QUEUED);
                File directory = new File(this.cache.getCacheDirPath());
                // The result of mkdirs is not checked; a directory that already exists is fine.
                directory.mkdirs();
                // The new path is stored in the table first, and TO_PATH below reads it back, so
                // the downloader and the table agree on where the file lands.
                String path = this.cache.createFilePath(fileName);
                this.cache.setFilePath(fileName, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.renvovik.katyperrynewsongs.extra.FROM_URI", fileName);
                intent.putExtra("com.renvovik.katyperrynewsongs.extra.TO_PATH", this.cache.getFilePath(fileName));
                intent.putExtra("com.renvovik.katyperrynewsongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.renvovik.katyperrynewsongs.extra.AUTOPLAY", autoPlay);
                // The downloader is always told not to overwrite; the caller's overwrite flag only
                // decides whether the cached-copy check above is skipped.
                intent.putExtra("com.renvovik.katyperrynewsongs.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.renvovik.katyperrynewsongs.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                this.startService(intent);
                return true;
            }
        }

        return false;
    }

    /**
     * Sends an empty FILE extra, so listeners cannot tell which file failed; used for loader and
     * saver errors and for download errors with no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.renvovik.katyperrynewsongs.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.renvovik.katyperrynewsongs.extra.FILE", "");
        this.sendBroadcast(intent);
    }

    /**
     * The status goes out as its enum name string, with the item under FILE.
     */
    final void broadcastStatus(String fileName, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.renvovik.katyperrynewsongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.renvovik.katyperrynewsongs.extra.STATUS", status.name());
        intent.putExtra("com.renvovik.katyperrynewsongs.extra.FILE", fileName);
        this.sendBroadcast(intent);
    }

    /**
     * Unlike ERROR, which uses FILE, cancellations carry the name under FILENAME.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.renvovik.katyperrynewsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.renvovik.katyperrynewsongs.extra.FILENAME", fileName);
        this.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheSaver with the whole table as a parcelable extra, so the table must be an
     * AudioCacheMap. A repeat call for the name already being saved is ignored, but another name
     * starts a second save. Example: saving "a.dat", then saveCache("b.dat"): savingFileName
     * becomes "b.dat", so the later SAVED for "a.dat" no longer matches and is ignored by the
     * saver receiver.
     */
    final void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.renvovik.katyperrynewsongs.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            intent.putExtra("com.renvovik.katyperrynewsongs.extra.FILENAME", fileName);
            this.saving = true;
            this.savingFileName = fileName;
            this.startService(intent);
        }

    }

    /**
     * Starts AudioCacheLoader for the named file unless that same name is already loading; the
     * loaded table arrives later through AudioCacheLoaderReceiver, which swaps it in. A pending
     * request for this name is cleared since it is now running.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.renvovik.katyperrynewsongs.extra.FILENAME", fileName);
            this.loading = true;
            this.loadingFileName = fileName;
            this.startService(intent);
            if (fileName.equals(this.pendingLoadFileName)) {
                this.pendingLoadFileName = "";
            }
        }

    }

    /**
     * Returns true once the entry is cached and storage is available, before the outcome is known;
     * the outcome comes later as a DELETED or ERROR broadcast. A file already gone from disk is
     * only marked not downloaded and READY, and an empty stored path changes nothing but still
     * returns true.
     */
    public final boolean deleteCachedFile(final String fileName) {
        if (this.cache != null && fileName != null && fileName.length() > 0 && StorageUtils.isAvailable() && this.cache.isCached(fileName)) {
            final String path = this.cache.getFilePath(fileName);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    // The deletion runs in FileDeleteTask; onResult reports whether the file was
                    // removed.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean deleted) {
                            if (deleted) {
                                // The service's own setters, since its cache is null if it was
                                // destroyed while the delete ran.
                                AudioCacheService.this.setDownloaded(fileName, false);
                                AudioCacheService.this.setStatus(fileName, CacheItem.CacheStatus.READY);
                                Intent intent = new Intent();
                                intent.setAction("com.renvovik.katyperrynewsongs.AudioCache.broadcast.DELETED");
                                intent.addCategory("android.intent.category.DEFAULT");
                                intent.putExtra("com.renvovik.katyperrynewsongs.extra.FROM_URI", fileName);
                                intent.putExtra("com.renvovik.katyperrynewsongs.extra.TO_PATH", path);
                                AudioCacheService.this.sendBroadcast(intent);
                            } else {
                                // The error text is the unable_to_delete_file string resource with
                                // the path filled in, sent with the item under FILE.
                                String errorMessage = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                                Intent intent = new Intent();
                                intent.setAction("com.renvovik.katyperrynewsongs.AudioCache.broadcast.ERROR");
                                intent.addCategory("android.intent.category.DEFAULT");
                                intent.putExtra("com.renvovik.katyperrynewsongs.extra.ERROR_MESSAGE", errorMessage);
                                intent.putExtra("com.renvovik.katyperrynewsongs.extra.FILE", fileName);
                                AudioCacheService.this.sendBroadcast(intent);
                            }

                        }
                    });
                    deleteTask.execute(path);
                } else {
                    // No file to delete, so the entry is updated directly and no DELETED broadcast
                    // is sent.
                    this.cache.setDownloaded(fileName, false);
                    this.cache.setStatus(fileName, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clients receive a ServiceBinder wrapping this service, through which they can call its
     * public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        // The constructor's table is kept unless it is null or AudioCacheMap.DEFAULT_CACHE, so the
        // listener below is never put on that shared default object.
        if (this.cache == null || this.cache == AudioCacheMap.DEFAULT_CACHE) {
            this.cache = new AudioCacheMap();
        }

        // Every status change the table reports becomes a STATUS_CHANGE broadcast and is then
        // passed to the outside listener, if one is set.
        this.cache.setListener(new CacheStorage.CacheListener() {
            @Override
            public final void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
                AudioCacheService.this.broadcastStatus(fileName, status);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(fileName, status);
                }

            }
        });
        if (this.downloaderReceiver == null) {
            // The downloader receiver listens for all four FileDownloader results; each matches on
            // FROM_URI.
            IntentFilter intentFilter = new IntentFilter("com.renvovik.katyperrynewsongs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.renvovik.katyperrynewsongs.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.renvovik.katyperrynewsongs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.renvovik.katyperrynewsongs.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.registerAppReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renvovik.katyperrynewsongs.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.renvovik.katyperrynewsongs.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.renvovik.katyperrynewsongs.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.registerAppReceiver(this.saverReceiver, intentFilter);
                // Save and load state starts cleared whenever its receiver is registered, so no
                // stale name blocks the first save or load.
                this.saving = false;
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renvovik.katyperrynewsongs.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.renvovik.katyperrynewsongs.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.renvovik.katyperrynewsongs.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.registerAppReceiver(this.loaderReceiver, intentFilter);
                this.loading = false;
                this.loadingFileName = "";
            }
        }
    }

    /**
     * From Android 13 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so only
     * broadcasts from this app reach it; older versions take no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Receivers go first, and the save and load names are cleared before saveCache runs, so its
     * name check passes even if a save of the same file was running; the result of that final save
     * is no longer received. The table is then detached and nulled, so later forwarding calls
     * return defaults.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }
        // Example: loadedFileName "x.dat" starts a save of the table to "x.dat"; if nothing was
        // loaded the name is empty and nothing is saved.
        this.saveCache(this.loadedFileName);
        if (this.cache != null) {
            this.cache.setListener(null);
        }

        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent is expected to carry an action; unknown actions fall through and do
        // nothing.
        String action = intent.getAction();
        if (action.equals("com.renvovik.katyperrynewsongs.AudioCache.action.START")) {
            // nothing to do, the service only needs to be running
        } else if (action.equals("com.renvovik.katyperrynewsongs.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the fixed default cache file name, the
            // same one LOAD_CACHE uses.
            String fileName = intent.getStringExtra("com.renvovik.katyperrynewsongs.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.renvovik.katyperrynewsongs_cache.dat";
            }

            this.saveCache(fileName);
        } else if (action.equals("com.renvovik.katyperrynewsongs.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.renvovik.katyperrynewsongs.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.renvovik.katyperrynewsongs_cache.dat";
            }

            // While a save runs, the load waits; the saver receiver starts it when the save ends.
            if (this.saving) {
                this.pendingLoadFileName = fileName;
            } else {
                this.loadCache(fileName);
            }
        } else if (action.equals("com.renvovik.katyperrynewsongs.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.renvovik.katyperrynewsongs.AudioCache.action.DOWNLOAD")) {
            // Both flags default to false; a missing FROM_URI makes queueDownload return false
            // without starting anything.
            String uri = intent.getStringExtra("com.renvovik.katyperrynewsongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.renvovik.katyperrynewsongs.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.renvovik.katyperrynewsongs.extra.AUTOPLAY", false);
            this.queueDownload(uri, overwrite, autoPlay);
        } else if (action.equals("com.renvovik.katyperrynewsongs.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.renvovik.katyperrynewsongs.extra.FROM_URI");
            // The boolean result is dropped; the outcome is known only from the broadcasts
            // deleteCachedFile sends.
            this.deleteCachedFile(uri);
        }

        // The system does not restart the service after killing it. Cache state held only in
        // memory is lost unless a save has finished.
        return START_NOT_STICKY;
    }

    /**
     * Handles AudioCacheLoader results, acting only on broadcasts whose FILENAME matches
     * loadingFileName so stale results from an earlier load are ignored; each handled outcome
     * clears the loading state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renvovik.katyperrynewsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.renvovik.katyperrynewsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The loaded map replaces the whole in-memory table, so the status listener is
                    // on the old object and must be set again below.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.renvovik.katyperrynewsongs.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }

                    // Same forwarding listener as in onCreate, so status changes on the loaded
                    // table are still broadcast.
                    cache.setListener(new CacheStorage.CacheListener() {
                        @Override
                        public final void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
                            AudioCacheService.this.broadcastStatus(fileName, status);
                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStatusChanged(fileName, status);
                            }

                        }
                    });
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.renvovik.katyperrynewsongs.AudioCache.broadcast.LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.renvovik.katyperrynewsongs.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(broadcastIntent);
                    // Loading state is cleared only after LOADED is sent, so a LOAD_CACHE for the
                    // same name arriving meanwhile is still refused.
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.renvovik.katyperrynewsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.renvovik.katyperrynewsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // A cancelled or failed load leaves the current table and loadedFileName
                    // unchanged.
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.renvovik.katyperrynewsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.renvovik.katyperrynewsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }

        }
    }

    /**
     * Handles AudioCacheSaver results for the current savingFileName only. Each of SAVED,
     * CANCELLED and ERROR clears the saving state and then starts any deferred load. Example:
     * LOAD_CACHE for "b.dat" arrives while "a.dat" saves, so pending becomes "b.dat"; SAVED for
     * "a.dat" then sends SAVED, clears saving and calls loadCache("b.dat").
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renvovik.katyperrynewsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.renvovik.katyperrynewsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.renvovik.katyperrynewsongs.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.renvovik.katyperrynewsongs.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(broadcastIntent);
                    saving = false;
                    savingFileName = "";
                    // The deferred load starts only after saving is cleared, so the table is not
                    // replaced while the saver still works from it.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.renvovik.katyperrynewsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.renvovik.katyperrynewsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.renvovik.katyperrynewsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.renvovik.katyperrynewsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }

        }
    }

    /**
     * Turns FileDownloader results into table updates and this service's own broadcasts. Each
     * branch acts only when FROM_URI is non-empty and the table's isReady is true for it;
     * otherwise the broadcast is dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.renvovik.katyperrynewsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fileName = intent.getStringExtra("com.renvovik.katyperrynewsongs.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && cache.isReady(fileName)) {
                    String destinationPath = intent.getStringExtra("com.renvovik.katyperrynewsongs.extra.TO_PATH");
                    // DOWNLOADING is set before the broadcast goes out, so listeners already see
                    // the new status.
                    cache.setStatus(fileName, CacheItem.CacheStatus.DOWNLOADING);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.renvovik.katyperrynewsongs.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.renvovik.katyperrynewsongs.extra.FROM_URI", fileName);
                    broadcastIntent.putExtra("com.renvovik.katyperrynewsongs.extra.TO_PATH", destinationPath);
                    AudioCacheService.this.sendBroadcast(broadcastIntent);
                }
            }

            if ("com.renvovik.katyperrynewsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fileName = intent.getStringExtra("com.renvovik.katyperrynewsongs.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && cache.isReady(fileName)) {
                    String destinationPath = intent.getStringExtra("com.renvovik.katyperrynewsongs.extra.TO_PATH");
                    // The downloaded flag is set before the status change, so a listener reacting
                    // to DOWNLOADED already finds the item marked downloaded.
                    cache.setDownloaded(fileName, true);
                    cache.setStatus(fileName, CacheItem.CacheStatus.DOWNLOADED);
                    // AUTOPLAY is passed back from the downloader, carrying the value
                    // queueDownload gave it, so the receiver of DOWNLOADED can decide whether to
                    // play.
                    boolean autoPlay = intent.getBooleanExtra("com.renvovik.katyperrynewsongs.extra.AUTOPLAY", false);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.renvovik.katyperrynewsongs.AudioCache.broadcast.DOWNLOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.renvovik.katyperrynewsongs.extra.FROM_URI", fileName);
                    broadcastIntent.putExtra("com.renvovik.katyperrynewsongs.extra.TO_PATH", destinationPath);
                    broadcastIntent.putExtra("com.renvovik.katyperrynewsongs.extra.AUTOPLAY", autoPlay);
                    AudioCacheService.this.sendBroadcast(broadcastIntent);
                }
            } else if ("com.renvovik.katyperrynewsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.renvovik.katyperrynewsongs.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && cache.isReady(fileName)) {
                    // A cancelled download only changes the status; no broadcast of this service's
                    // own is sent besides the status change.
                    cache.setStatus(fileName, CacheItem.CacheStatus.CANCELLED);
                }
            } else if ("com.renvovik.katyperrynewsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.renvovik.katyperrynewsongs.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && cache.isReady(fileName)) {
                    cache.setStatus(fileName, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.renvovik.katyperrynewsongs.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is forwarded with the item;
                    // otherwise the generic error goes out with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.renvovik.katyperrynewsongs.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        broadcastIntent.putExtra("com.renvovik.katyperrynewsongs.extra.ERROR_MESSAGE", errorMessage);
                        broadcastIntent.putExtra("com.renvovik.katyperrynewsongs.extra.FILE", fileName);
                        AudioCacheService.this.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }
                }
            }

        }
    }
}
