/*
 * Keeps an in-memory map of downloaded audio items (AudioCacheMap), starts downloads into it, and
 * saves or loads that map as named files through helper services. Requests arrive either as start
 * intents in onStartCommand or as direct calls through the binder. The work is handed by intent to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and their results
 * return as local broadcasts to four inner receivers, which onCreate registers and onDestroy
 * removes. These share the current cache and its file name, the names of the save and load in
 * flight, the change and save timestamps that decide whether a save is due, and a count of active
 * downloads that keeps the service in the foreground. A static registry lets a cache be found
 * again by its file name.
 */
package com.elreza.osmanmusic1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for caching downloaded online audio files
 */

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Created lazily by registerCache as a ConcurrentHashMap; while it is still null, findCache
     * returns null for every name. Being static, its entries are not tied to one instance of the
     * service.
     */
    private static Map<String, AudioCacheMap> cacheRegistry = null;

    /**
     * currentFilename is the cache file currently being used
     * queuedFilename is loaded once the running save has finished
     */
    private String currentFilename = "";
    /**
     * The saver receiver starts a load for this name after any SAVED, CANCELLED or ERROR result
     * for the file being saved, then empties it; startLoader and the LOADED handler also empty it
     * once that name is loaded.
     */
    private String queuedFilename = "";

    /**
     * Attached to each cache this service creates or adopts. A successful delete becomes a DELETED
     * broadcast; a failed one becomes an ERROR broadcast whose localized message contains the file
     * path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Field initializers run in text order, so this map is built while cacheStatusListener below
     * is still null; onCreate attaches the status listener afterwards, whereas deleteListener,
     * declared above, is already set here.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Optional extra receiver of status changes; cacheStatusListener forwards each change to it
     * after broadcasting, but only when it is non-null.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Both start at 0, so isCacheChanged stays false until the first markChanged. A save is
     * skipped unless a change is newer than the start of the last confirmed save (savingTime).
     */
    private long lastSaveTime, lastChangeTime, savingTime; // Used to save the cache only when it changed
    /**
     * Name of the file whose save or load is running, or "" when none is; startSaver and
     * startLoader refuse a second job for the same name, and the matching result broadcast clears
     * the field.
     */
    private String savingFilename, loadingFilename;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder; // Reused by every notification
    /**
     * Raised once per downloadFile call that gets past the pending check, and lowered by
     * releaseDownload; when it reaches 0 the cache is saved if changed and the service leaves the
     * foreground.
     */
    private int activeDownloads; // Number of pending foreground requests
    /**
     * Null whenever empty, because removeFromPending drops the set once its last URL is removed.
     */
    private Set<String> pendingUrls; // URLs whose downloads are in progress

    // Receivers
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate; every broadcast sent or received here stays inside the app's process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Static because the field initializer of currentCache calls it before onCreate has run;
     * selectCache uses it for each fresh map as well.
     */
    static int getDefaultCacheSize() {
        return 1024; // Capacity of a new audio cache
    }

    // Marks the cache as changed and broadcasts every item status change
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState cacheState) {
            // Stamping the time makes isCacheChanged true, so the next saveCacheIfChanged or a
            // SAVE_CACHE with ONLY_IF_CHANGED will write the file.
            markChanged();

            // Broadcast status change immediately
            Intent intent = new Intent();
            intent.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The STATUS extra carries the enum constant's name(), which a receiver can turn back
            // into a constant with CacheState.valueOf.
            intent.putExtra("com.example.audioplayer.extra.STATUS", cacheState.name());
            intent.putExtra("com.example.audioplayer.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            // Forward to the listener, if any
            if (statusListener != null) {
                statusListener.onStatusChanged(key, cacheState);
            }
        }
    };

    /**
     * Binder that is exposed to clients by onBind()
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance, through which clients call
        // the AudioCacheApi methods directly instead of sending intents.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" must match the one in
        // getNotificationBuilder; the channel is low importance, has no lights, vibration or
        // badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String description = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, description, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);        }

        // The field initializer normally supplies a map already; this branch only acts when the
        // field is null or holds the shared EMPTY instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }

        // Has to happen here: when currentCache was initialized, cacheStatusListener was still
        // null because it is declared later in the class.
        currentCache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            // One filter for all five downloader result actions; FileDownloaderReceiver tells them
            // apart by action.
            IntentFilter filter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from "" means startSaver treats no file as being saved already.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starting from "" means startLoader treats no file as being loaded already.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM run no extra work; the start itself creates the service and runs
        // onCreate when needed.
        String action = intent.getAction();

        if (action.equals("com.example.audioplayer.AudioCache.action.START")) {

        }

        // If no filename is given then the current file is intended. Save it.
        else if (action.equals("com.example.audioplayer.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

            // An empty or missing FILENAME falls back to the current file. If both are empty,
            // startSaver receives the empty or null name and returns without saving.
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            // Without ONLY_IF_CHANGED the save always runs. With it, for example, lastChangeTime
            // 5000 and lastSaveTime 4000 saves, while 4000 against 4000 skips the save.
            if (!intent.getBooleanExtra("com.example.audioplayer.extra.ONLY_IF_CHANGED", false) || isCacheChanged()) {
                saveCache(filename);
            }
        }

        else if (action.equals("com.example.audioplayer.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback as SAVE_CACHE; startLoader then ignores an empty name, or a
            // name whose load is already running.
            String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");

            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            startLoader(filename);
        }

        else if (action.equals("com.example.audioplayer.AudioCache.action.SET_ITEM")) {

        }

        else if (action.equals("com.example.audioplayer.AudioCache.action.DOWNLOAD")) {
            // AUTOPLAY_INTENT travels as a PendingIntent and comes back with the downloader or
            // updater result, where it is sent once the file is ready.
            downloadFile(
                    intent.getStringExtra("com.example.audioplayer.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT")
            );
        }

        else if (action.equals("com.example.audioplayer.AudioCache.action.DELETE")) {
            // The deletion runs asynchronously; its outcome is reported by a DELETED or ERROR
            // broadcast from deleteCachedFile's callback.
            deleteCachedFile(intent.getStringExtra("com.example.audioplayer.extra.FROM_URI"));
        }

        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it, unless start intents are still waiting for delivery.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true has the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Un-register receivers
        if (downloaderReceiver != null) {
            // Receivers are removed before the final save below, so the save's own result, and any
            // download result still on its way, are no longer handled by this instance.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver registers the cache in the static registry under currentFilename, so it stays
        // reachable by name after currentCache is cleared below.
        saveCacheIfChanged();

        // Detach the service's listeners from the cache
        if (currentCache != null) {
            // Clearing the listeners stops the cache, which may still be held by the registry,
            // from calling back into a destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Register a cache under a filename, or remove the registration when cache is null.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // A null or empty name is ignored. A null cache removes the entry, and a non-null one
        // replaces any cache already stored under that name.
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                }
                else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, and before the first
     * registration.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename == null || filename.length() <= 0 || cacheRegistry == null) {
            return null;
        }

        return cacheRegistry.get(filename);
    }

    /**
     * Saves the flag "notfound_" + filename in the private "AudioCacheService" preferences;
     * mergeCache reads it and skips such files. apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Hands the result of a download made for a cache file that is not current to
     * AudioCacheUpdater. All extras of the downloader intent are copied first, so AUTOPLAY and
     * AUTOPLAY_INTENT come along; the three puts that follow then override any keys with the same
     * name.
     */
    private void startUpdater(String filename, String url, String filePath, Intent data) {
        if (filename != null && !filename.isEmpty()
                && url != null && !url.isEmpty()
                && filePath != null && !filePath.isEmpty()) {
            Intent intent = new Intent(
                    "com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null,
                    getApplicationContext(),
                    AudioCacheUpdater.class
            );

            if (data != null) {
                intent.putExtras(data.getExtras());
            }
            intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra("com.example.audioplayer.extra.KEY", url);
            intent.putExtra("com.example.audioplayer.extra.PATH", filePath);

            // On API 26 and up this runs startForegroundService, which requires the started
            // service to call startForeground soon; on older versions ContextCompat uses plain
            // startService.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Removing a URL that is not present changes nothing; emptying the set resets it to null, the
     * state isPending and addPendingUrl expect.
     */
    private void removeFromPending(String url) {
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    /**
     * Signal that a file has been processed. When none remain, save the cache and leave the foreground.
     */
    private void releaseDownload() {
        // Example: two downloads raise the count to 2. The first release leaves 1 and the service
        // stays in the foreground; the second reaches 0, saves the cache if it changed and removes
        // the notification. Surplus releases are clamped back to 0, so the next download counts up
        // from 1.
        activeDownloads--;
        if (activeDownloads <= 0) {
            if (activeDownloads < 0) {
                activeDownloads = 0;
            }
            saveCacheIfChanged();
            stopForeground(true);
        }
    }

    /**
     * "/data/cache/a.mp3" gives "a.mp3". A backslash is looked for only when the path has no
     * slash; a path with neither separator comes back unchanged, and null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int pos = path.lastIndexOf('/');
        if (pos < 0) pos = path.lastIndexOf('\\');

        if (pos >= 0) {
            path = path.substring(pos + 1);
        }
        return path;
    }

    /**
     * Save cache immediately to named filename
     */
    private void saveCache(String filename) {
        // Saves even when nothing changed, but startSaver still skips the request if this name is
        // already being saved.
        startSaver(filename, currentCache);
    }

    /**
     * Mark that cache has changed since last save
     */
    private void markChanged() {
        // Wall-clock milliseconds, compared only with lastSaveTime in isCacheChanged.
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Mark that cache has been saved since change: as of the save's start, since changes made
     * while it ran may not be in the file
     */
    private void markSaved() {
        // Example: the save starts at 1005 and sets savingTime, a change arrives at 1010, and
        // SAVED arrives at 1020. lastSaveTime becomes 1005, and 1010 > 1005 keeps the cache marked
        // changed, so the next conditional save writes the later change.
        lastSaveTime = savingTime;
    }

    /**
     * Null-safe on both the set and the URL; a null URL is never reported as pending.
     */
    final boolean isPending(String url) {
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            // A set, so the same URL added by both downloadFile and the DOWNLOADING handler is
            // held once.
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * loadingFilename is set before the service starts, so a repeat request for the same name is
     * dropped until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result clears it.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * An unregistered name gets a fresh empty cache, registered at once, and a load from file is
     * started. When the LOADED broadcast for this name arrives, it calls back here with autoSave
     * true. With autoSave true, items in the outgoing cache are merged into the found one so
     * nothing added meanwhile is lost.
     * For the same reason an unregistered name then keeps the current cache instead of a fresh
     * one: its items reach the file's cache when that loads.
     */
    private void selectCache(String filename, boolean autoSave) {
        // With autoSave true and no cache registered under the name, the current map is kept and
        // registered under that name. Its startLoader call is then dropped when it comes from the
        // LOADED handler, because loadingFilename still equals this name at that moment.
        AudioCacheMap cache = findCache(filename);
        if (cache == null) {
            if (!autoSave || currentCache == null) {
                currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            }
            currentCache.statusListener = cacheStatusListener;
            registerCache(filename, currentCache);
            startLoader(filename);
        }
        else {
            // An adopted cache gets this service's listeners, so its deletes and status changes
            // are broadcast from here.
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;

            if (autoSave) {
                if (currentCache != null && cache != currentCache) {
                    cache.merge(currentCache);
                }
            }
            currentCache = cache;
        }
        // Set on both branches. Downloads started after this point are tagged with the new name,
        // which FileDownloaderReceiver compares against.
        currentFilename = filename;
    }

    /**
     * This and the three setters that follow forward to the current cache, and do nothing while
     * none is set, for example after onDestroy.
     */
    public final void setItemSize(String u, int size) {
        if (currentCache != null) {
            currentCache.setSize(u, size);
        }
    }

    public final void setItemSizeAndState(String u, int size, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setSizeAndState(u, size, state);
        }
    }

    public final void setItemState(String u, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setState(u, state);
        }
    }

    public final void setItemCached(String u, boolean cached) {
        if (currentCache != null) {
            currentCache.setCached(u, cached);
        }
    }

    /**
     * Sent when a load for the current file or a merge completes, so clients know the item list
     * may have changed.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a cancelled save or load, naming the file involved.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Item-specific error: FILE carries the item key and ERROR_MESSAGE the readable text.
     */
    final void broadcastErrorMessage(String u, String errmsg) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", errmsg);
        intent.putExtra("com.example.audioplayer.extra.FILE", u);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with FILE "" and no message, used when the failure concerns a cache file
     * rather than one item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a finished download from URI u to local path f.
     */
    final void broadcastDownloaded(String u, String f) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", u);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", f);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String u, String f) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", u);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", f);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by downloadFile's fast path, instead of DOWNLOADED, when the file is already present on
     * disk.
     */
    private void broadcastAlreadyInCache(String u, String f) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", u);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", f);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE; the loader receiver
     * then calls mergeCacheFile. Files flagged by markNotFound and the current file are skipped.
     * loadingFilename is left alone, so a merge neither blocks nor is blocked by a normal load.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean isNotFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                isNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!isNotFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                intent.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Same name: nothing happens. No current name yet, as on the first selection: selectCache with
     * autoSave true keeps the items gathered so far. Otherwise the old file is registered and
     * saved unconditionally, then selectCache with autoSave false starts a fresh map. Example:
     * going from "a" to "b" saves "a", then registers and loads "b".
     */
    public final void selectCacheFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // Load it
                    selectCache(filename, true);
                    return;
                }
                registerCache(currentFilename, currentCache);
                // Save without checking whether it changed
                saveCache(currentFilename);
            }
            selectCache(filename, false);
        }
    }

    /**
     * Conditional save of the current file, used when downloads drain and in onDestroy.
     */
    private void saveCacheIfChanged() {
        if (isCacheChanged()) {
            startSaver(currentFilename, currentCache);
        }
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // Rejects empty names, a null cache and a second save of the file already being saved; in
        // that last case the existing save's SAVED result will update lastSaveTime.
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The cache is registered under the name before the saver starts, and the saver receives
        // only the name.
        registerCache(filename, cache);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        savingFilename = filename;
        // The start time, not the finish time, is what markSaved later records, so changes made
        // during the save still count as unsaved.
        savingTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Check if cache has not been saved
     * @return true if cache has changed and has not been saved
     */
    private boolean isCacheChanged() {
        // Strictly newer, so a change stamped in the same millisecond as the last save's start
        // counts as saved.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Plain download into the current cache without overwrite or autoplay.
     */
    public final boolean download(String uri) {
        return downloadFile(uri, false, false, null);
    }

    /**
     * Directory of the current cache, or "" when no cache is set.
     */
    public final String getCachePath() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Each call that passes the pending check raises activeDownloads once. Every path that queues
     * no download calls releaseDownload before returning to keep the count balanced; a queued
     * download holds its count until a receiver releases it. An already pending URL returns true
     * without counting.
     */
    public final boolean downloadFile(String sourceUrl, boolean overwrite, boolean autoPlay, PendingIntent autoPlayHandler) {
        if (isPending(sourceUrl)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Entering the foreground first, before any check, lets each exit path below release the
        // same single count.
        startForegroundNotification(notification);

        if (currentCache != null && sourceUrl != null && sourceUrl.length() > 0) {
            // The fast path needs the cached flag and the file on disk. A cached flag whose file
            // is gone falls through and downloads again.
            if (!overwrite && currentCache.isCached(sourceUrl)) {
                // Check if file exists in the cache, fast-consume if possible.
                String toPath = currentCache.getPath(sourceUrl);
                File toPathFile = new File(toPath);
                if (toPathFile.exists()) {
                    currentCache.setState(sourceUrl, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(sourceUrl, toPath);
                    releaseDownload();
                    return true;
                }
            }
            // Without a network, or with an empty URL or no cache, control reaches the release
            // below and false is returned, with the item's state left unchanged.
            if (NetworkUtils.isAvailable()) {
                currentCache.setState(sourceUrl, CacheItem.CacheState.QUEUED);
                String cacheDir = currentCache.getDirectory();
                File cacheDirFile = new File(cacheDir);
                // Creates any missing directories; an existing directory is left as it is.
                cacheDirFile.mkdirs();
                // The item's file name is set before getPath is called below, so TO_PATH points at
                // the new name.
                String filename = currentCache.createFilename(sourceUrl);
                currentCache.setFilename(sourceUrl, filename);

                // Queue file for download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.audioplayer.extra.FROM_URI", sourceUrl);
                intent.putExtra("com.example.audioplayer.extra.TO_PATH", currentCache.getPath(sourceUrl));
                intent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoPlay);
                // Tags the request with the current cache file; FileDownloaderReceiver uses the
                // tag to decide whether results apply here or go to the updater.
                intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayHandler != null) {
                    intent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", autoPlayHandler);
                }
                intent.putExtra("com.example.audioplayer.extra.OVERWRITE", overwrite);

                // Ask FileDownloader not to save the response if its mime type is HTML.
                ArrayList<String> unacceptables = new ArrayList<String>();
                // Sent as a list extra, so further MIME types can be refused by adding them here.
                unacceptables.add("text/html");
                intent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

                startService(intent);

                // Marked pending only once the service is started; later calls for this URL return
                // true early until a result removes it.
                addPendingUrl(sourceUrl);

                return true;
            }
        }
        releaseDownload();
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the downloader's CANCELLED broadcast then
     * sets the state and releases the count in FileDownloaderReceiver.
     */
    public final void cancelDownload(String u) {
        if (currentCache != null && u != null && u.length() > 0) {
            CacheItem.CacheState state = currentCache.getState(u);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.example.audioplayer.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class
                );
                intent.putExtra("com.example.audioplayer.extra.FROM_URI", u);
                intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any cached item with a path, even though the file deletion finishes later
     * and may fail. When the file is already missing, the flags are cleared right away and no
     * DELETED broadcast is sent.
     */
    public final boolean deleteCachedFile(final String u) {
        if (currentCache != null && u != null && u.length() > 0) {
            if (currentCache.isCached(u)) {
                final String f = currentCache.getPath(u);
                if (f != null && f.length() > 0) {
                    File file = new File(f);
                    if (file.exists()) {
                        // The callback updates the cache that was current when deletion began,
                        // even if currentCache has changed by the time it completes.
                        final AudioCacheMap cache = currentCache;
                        FileDeleteTask.FileDeleteCallback completionCallback = new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    cache.setCached(u, false);
                                    cache.setState(u, CacheItem.CacheState.READY);
                                    broadcastDeleted(u, f);
                                }
                                else {
                                    broadcastErrorMessage(u, getString(R.string.unable_to_delete_file, f));
                                }
                            }
                        };
                        FileDeleteTask task = new FileDeleteTask(completionCallback);
                        task.execute(f);
                    }
                    else {
                        currentCache.setCached(u, false);
                        currentCache.setState(u, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * With no current cache this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String u) {
        if (currentCache != null) {
            return currentCache.getItem(u);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String u) {
        if (currentCache != null) {
            return currentCache.contains(u);
        }
        return false;
    }

    public final boolean isCached(String u) {
        if (currentCache != null) {
            return currentCache.isCached(u);
        }
        return false;
    }

    /**
     * Returns "" instead of null when no cache is current; getItemFilename does the same.
     */
    public final String getItemPath(String u) {
        if (currentCache != null) {
            return currentCache.getPath(u);
        }
        return "";
    }

    public final String getItemFilename(String u) {
        if (currentCache != null) {
            return currentCache.getFilename(u);
        }
        return "";
    }

    /**
     * Every call uses the same notification id, so repeated calls update a single notification
     * while each one adds to activeDownloads.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once, lazily, on channel "audio_cache", and reused by downloadFile and the PROGRESS
     * handler, so only text and progress change between updates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
            )
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Results for names other than savingFilename are ignored. All three outcomes clear
     * savingFilename and start any queued load, but only SAVED calls markSaved, so a cancelled or
     * failed save leaves the cache marked changed and the next conditional save retries it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    markSaved();
                    Intent outgoing = new Intent();
                    outgoing.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
                    outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                    outgoing.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(outgoing);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            else if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            else if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A plain LOADED for the current file adopts the loaded cache; a merge LOADED folds another
     * file into the current cache; a LOADED for a name no longer current only frees the load slot.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false)) {
                        // mergeCacheFile returns false when nothing is registered under the name;
                        // no LOADED broadcast is sent then.
                        if (mergeCacheFile(filename)) {
                            markChanged();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        selectCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // Marking the cache changed makes the next conditional save write the
                        // combined items back to the file.
                        markChanged();
                        broadcastLoaded(filename);
                        // Cleared only after selectCache. Had this run first, a selectCache that
                        // finds no registered cache would start the same load again.
                        loadingFilename = "";
                    }
                    else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            }

            else if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            else if ("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false)) {
                    // Flags the file so mergeCache skips it from then on; no error is broadcast
                    // for a merge.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            else if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // Errors from merge loads produce no broadcast and leave loadingFilename alone.
                if (!intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of the updater: runs the autoplay intent, broadcasts the download
     * and releases the pending download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * SAVED always broadcasts DOWNLOADED, but it releases the foreground count only while the
         * URL is still pending; FileDownloaderReceiver may already have released it for the same
         * download.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (url != null && url.length() > 0) {
                    String filePath = intent.getStringExtra("com.example.audioplayer.extra.PATH");
                    if (intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayCall = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                        if (autoplayCall != null) {
                            try {
                                // A PendingIntent cancelled by its creator throws
                                // CanceledException; autoplay is then dropped and the result is
                                // still handled.
                                autoplayCall.send();
                            }
                            catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    if (isPending(url)) {
                        removeFromPending(url);

                        broadcastDownloaded(url, filePath);
                        releaseDownload();
                    }
                    else {
                        broadcastDownloaded(url, filePath);
                    }
                }
            }

            else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (url != null && url.length() > 0) {
                    // A URL that is no longer pending has been released already, so nothing more
                    // is done for it.
                    if (isPending(url)) {
                        removeFromPending(url);

                        releaseDownload();
                    }
                }
            }

            else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPending(url)) {
                        removeFromPending(url);


                        releaseDownload();
                    }
                }
            }
        }
    }

    /**
     * Merge the current cache into the registered cache of the given file, make it the current
     * cache, then delete the file and mark it as not found.
     */

    private boolean mergeCacheFile(String filename) {
        // Merges nothing unless the file is registered and differs from the current file. The
        // result is re-registered under currentFilename and the merged file's own registry entry
        // is removed.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap otherCache = findCache(filename);
            if (otherCache != null) {
                otherCache.deleteListener = deleteListener;
                otherCache.statusListener = cacheStatusListener;
                if (otherCache != currentCache && currentCache != null) {
                    otherCache.merge(currentCache);
                }
                currentCache = otherCache;
                registerCache(currentFilename, currentCache);
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the cache files are looked up for deletion.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                        }
                    });
                    // Deletion runs asynchronously and its callback does nothing; markNotFound
                    // below keeps mergeCache from requesting this file again.
                    deleteTask.execute(path);
                }
                markNotFound(this, filename);

                if (cacheRegistry != null) {
                    cacheRegistry.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Results tagged with the current file apply directly. Results for other files still update
     * items the current cache contains, and DOWNLOADED results for them are also passed on to the
     * updater. A count is released only for current-file results or pending URLs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
            // A missing tag counts as not current.
            boolean isCurrentCache = filename != null && filename.equals(currentFilename);

            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentCache || currentCache.contains(url)) {
                        String filePath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");

                        currentCache.setState(url, CacheItem.CacheState.DOWNLOADING);
                        // Marks the URL pending so a later result releases its count; the set
                        // holds it only once if downloadFile has already added it.
                        addPendingUrl(url);
                        Intent outgoing = new Intent();
                        outgoing.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
                        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                        outgoing.putExtra("com.example.audioplayer.extra.FROM_URI", url);
                        outgoing.putExtra("com.example.audioplayer.extra.TO_PATH", filePath);
                        broadcastManager.sendBroadcast(outgoing);
                    }
                }
            }

            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentCache || currentCache.contains(url)) {
                        String filePath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");

                        currentCache.setCached(url, true);
                        currentCache.setState(url, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayCall = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                            if (autoplayCall != null) {
                                try {
                                    autoplayCall.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // Must be computed before removeFromPending below, which would make
                        // isPending false. Example: a download tagged "a" while "b" is current,
                        // URL pending: the count is released here, and the updater's later SAVED
                        // finds it no longer pending and only broadcasts.
                        boolean releasesDownload = (isCurrentCache || isPending(url));

                        removeFromPending(url);
                        broadcastDownloaded(url, filePath);

                        if (releasesDownload) {
                            releaseDownload();
                        }
                    }

                    // A download for another cache file is also handed to the updater, which
                    // reports back through AudioCacheUpdaterReceiver.
                    if (!isCurrentCache) {
                        // Send to updater...
                        String filePath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        startUpdater(filename, url, filePath, intent);
                    }
                }
                // Each handler from here on returns, so the action checks that follow are skipped.
                return;
            }

            if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentCache || currentCache.contains(url)) {
                        // Both counts are cast to int for setProgress; values up to
                        // Integer.MAX_VALUE pass unchanged. Example: 1048576 loaded of 4194304
                        // total shows the bar a quarter full.
                        long loaded = intent.getLongExtra("com.example.audioplayer.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.audioplayer.extra.TOTAL_BYTES", 0);

                        String filePath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        String fileTitle = "";
                        if (filePath != null) {
                            fileTitle = fileNameOf(filePath);
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileTitle)
                                .setProgress((int) total, (int) loaded, false)
                                .build();

                        // Using the id passed to startForeground updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Computed before the pending entry is removed, since removal would make
                    // isPending false.
                    boolean releasesDownload = (isCurrentCache || isPending(url));
                    if (isCurrentCache || currentCache.contains(url)) {
                        currentCache.setState(url, CacheItem.CacheState.CANCELLED);
                    }
                    if (releasesDownload) {
                        removeFromPending(url);
                        releaseDownload();
                    }
                }
                return;
            }

            if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Computed before the pending entry is removed, for the same reason as in the
                    // CANCELLED handler.
                    boolean releasesDownload = (isCurrentCache || isPending(url));
                    if (isCurrentCache || currentCache.contains(url)) {
                        currentCache.setState(url, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
                        // A downloader message is passed on with the item key; without one a
                        // generic error with FILE "" is broadcast.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent outgoing = new Intent();
                            outgoing.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
                            outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                            outgoing.putExtra("com.example.audioplayer.extra.FILE", url);
                            outgoing.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(outgoing);
                        }
                        else {
                            broadcastError();
                        }
                    }
                    if (releasesDownload) {
                        removeFromPending(url);
                        releaseDownload();
                    }
                }
            }
        }
    }
}
