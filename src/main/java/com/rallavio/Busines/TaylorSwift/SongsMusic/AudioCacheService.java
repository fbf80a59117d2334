/*
 * Runs a background service that holds one active audio cache map, keyed by URI, and drives helper
 * services around it: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and
 * write a map under a file name, and AudioCacheUpdater records downloads that finish for a cache
 * that is no longer current. Requests arrive as start intents or as direct calls through the
 * binder, and results come back as local broadcasts. Four inner receivers handle those broadcasts,
 * update the map, and send AudioCache broadcasts on to the app. A static registry maps file names
 * to maps, and saveFile registers the map there before it starts the saver, which is given only
 * the name. Fields such as activeDownloads, pendingDownloads, loadingFileName and savingFileName
 * track work in flight, so the map is saved and the foreground notification removed once the last
 * download ends.
 */
package com.rallavio.Busines.TaylorSwift.SongsMusic;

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

public class AudioCacheService extends Service implements AudioCacheOperations {
    /**
     * Registry of maps by cache file name, created on the first registerCache call and null until
     * then. It is static, so entries outlive one service instance. ConcurrentHashMap accepts no
     * null keys or values, which is why registerCache removes the entry instead of storing a null
     * map.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * File name of the cache held in cacheMap. It is empty until switchCache sets it. The
     * receivers compare it with the AUDIO_CACHE_FILENAME extra to decide whether a download result
     * belongs to the current map.
     */
    String currentFileName;
    AudioCacheMap cacheMap;
    LocalBroadcastManager broadcastManager;
    /**
     * All three times come from System.currentTimeMillis. hasChanged compares lastChangeTime with
     * lastSaveTime, and saveStartTime is held until the saver confirms a save.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Name of a load to run once the current save ends. The saver receiver starts it and clears
     * it, and loadFile also clears it when it loads the same name.
     */
    private String pendingLoadFileName;
    /**
     * Name of the load in progress. An empty string means none. loadFile refuses a second request
     * for the same name until a loader broadcast clears the field.
     */
    private String loadingFileName;
    /**
     * Name of the save in progress, or empty. Saver broadcasts for any other name are ignored.
     */
    private String savingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of downloads started by download() that have not yet ended. Every end path decrements
     * it and clamps it at zero, and reaching zero triggers a save and leaves the foreground state.
     */
    private int activeDownloads;
    /**
     * URIs of downloads in flight. The set goes back to null whenever it empties, so every reader
     * checks for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional outside listener, called after the STATUS_CHANGE broadcast when it is non-null.
     */
    private StatusListener statusListener;
    /**
     * Attached to every map the service adopts, so that delete results from any of them become
     * broadcasts.
     */
    private AudioCacheMap.MapListener mapListener;
    /**
     * Attached as statusListener to each map the service adopts. It turns every item state change
     * into a broadcast and a change timestamp.
     */
    private StatusListener statusForwarder;

    /**
     * mapListener must be assigned before the map is built, because AudioCacheMap receives it at
     * construction. broadcastManager stays null until onCreate, so both listeners can broadcast
     * only after the service has been created.
     */
    public AudioCacheService() {
        currentFileName = "";
        pendingLoadFileName = "";
        mapListener = new AudioCacheMap.MapListener() {
            @Override
            public final void onFileDeleted(String uri, String path, boolean deleted) {
                if (deleted) {
                    broadcastDeleted(uri, path);
                } else {
                    broadcastFailure(uri, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        // The statusListener is not set here; onCreate attaches statusForwarder to this map.
        cacheMap = new AudioCacheMap(mapListener);
        statusForwarder = new StatusListener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.CacheState state) {
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The state travels as its enum constant name, so receivers compare against names
                // such as "DOWNLOADING".
                intent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.STATUS", state.name());
                intent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FILE", key);
                broadcastManager.sendBroadcast(intent);
                if (statusListener != null) {
                    statusListener.onStatusChanged(key, state);
                }
            }
        };
    }

    /**
     * Null or empty names are ignored entirely. A non-null map is stored or replaces the previous
     * one, and a null map removes the name.
     */
    public static void registerCache(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (audioCacheMap != null) {
                caches.put(fileName, audioCacheMap);
            } else {
                caches.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && caches != null) {
            return caches.get(fileName);
        }
        return null;
    }

    /**
     * Reads the boolean "notfound_" + fileName from the private preferences file
     * "AudioCacheService", defaulting to false. For a name "a.cache" the key is
     * "notfound_a.cache". An empty name returns false without reading the preferences.
     */
    static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }

    /**
     * This class only ever sets the flag to true. apply() writes to disk asynchronously, but later
     * reads in this process see the new value at once.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + fileName, true);
                    edit.apply();
                }
            }
        }
    }

    private boolean hasChanged() {
        // True when an item status changed, or a cache was loaded or merged, after the last
        // confirmed save. lastSaveTime takes the start time of a save only when the saver reports
        // SAVED for the file in savingFileName.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under currentFileName only when hasChanged is true. Before switchCache
     * has run, the name is empty and saveFile does nothing.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            saveFile(currentFileName, cacheMap);
        }
    }

    /**
     * The builder is created once and reused, so progress updates modify the same notification
     * content. Its channel id "audio_cache" matches the channel that onCreate creates on API 26
     * and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use. Adding a URI that is already present has no effect.
     */
    private void trackDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Every broadcast from this service goes through LocalBroadcastManager, so only receivers in
     * this process see it. CATEGORY_DEFAULT is added because an intent matches a filter only if
     * the filter lists every category the intent carries.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FROM_URI", uri);
        intent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FROM_URI", uri);
        intent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE. broadcastFailure uses the same action
     * but sets both, so receivers tell the two apart by the extras.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastFailure(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * True only when the set exists, the URI is non-null and the URI is still in flight.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * loadingFileName is set before the loader starts, so repeated requests for the same name are
     * dropped until the loader reports back. Clearing a matching pendingLoadFileName stops the
     * saver receiver from loading the name a second time.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, so it can be found by the name
     * carried in the intent. A save of a different name can start while another is running, and
     * savingFileName then tracks only the newer one. ContextCompat.startForegroundService uses
     * startForegroundService on API 26 and later.
     */
    private void saveFile(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName != null && fileName.length() > 0 && audioCacheMap != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, audioCacheMap);
            intent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void saveCache(String fileName) {
        saveFile(fileName, cacheMap);
    }

    /**
     * With no map registered under the name, this starts an empty map, registers it and asks the
     * loader to fill it; the previous map is dropped whatever merge says. Otherwise it adopts the
     * registered map and re-attaches both listeners. When merge is true and the maps differ, it
     * merges the current map's entries into the registered map before switching.
     */
    final void switchCache(String fileName, boolean merge) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusForwarder;
            registerCache(fileName, cacheMap);
            loadFile(fileName);
        } else {
            cache.mapListener = mapListener;
            cache.statusListener = statusForwarder;
            if (merge && cacheMap != null && cache != cacheMap) {
                cache.mergeFrom(cacheMap);
            }
            cacheMap = cache;
        }
        currentFileName = fileName;
    }

    /**
     * Like the other accessors below, this returns a neutral value (false, "" or
     * CacheItem.empty()) when cacheMap is null, which is the case after onDestroy.
     */
    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    public final void setCached(String uri, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(uri, cached);
        }
    }

    public final String getPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }

    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean hasEntry(String uri) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(uri);
        }
        return false;
    }

    public final void setStatus(String uri, CacheItem.CacheState cacheState) {
        if (cacheMap != null) {
            cacheMap.setState(uri, cacheState);
        }
    }

    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    /**
     * Returns true when the URI is already in flight, when a cached file is still on disk, or when
     * a download was started. Returns false when there is no map, the URI is null or empty, or
     * there is no network. With overwrite true, the cache check is skipped and a new download
     * always starts while online.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so a second request for an in-flight URI neither increments
        // activeDownloads nor starts another downloader.
        if (isPending(uri)) {
            return true;
        }
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (!overwrite && cacheMap.isCached(uri)) {
                final String path = cacheMap.getPath(uri);
                // An entry marked cached whose file is gone falls through and is downloaded again.
                if (new File(path).exists()) {
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FROM_URI", uri);
                    intent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (NetworkUtils.isConnected()) {
                final Notification notification = this.getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The increment comes before the downloader starts. Each started download must be
                // matched by exactly one decrement in a receiver, or the notification never goes
                // away.
                ++activeDownloads;
                // PROGRESS updates later post under this same id, so they replace this
                // notification instead of adding new ones.
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
                // Creates the cache directory and any missing parents before a path inside it is
                // handed to the downloader.
                new File(cacheMap.getDirectory()).mkdirs();
                // The new path is stored in the map first, and TO_PATH is read back from the map,
                // so the map and the downloader always agree on the file.
                final String newPath = cacheMap.newPath(uri);
                cacheMap.setPath(uri, newPath);
                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.TO_PATH", cacheMap.getPath(uri));
                downloadIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache that is current now. If the cache is switched
                // before the download ends, the receiver sees a mismatch and routes the result to
                // AudioCacheUpdater.
                downloadIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.OVERWRITE", false);
                final ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                this.startService(downloadIntent);
                // The URI is tracked only after the downloader has been started, so a failure to
                // start leaves no stale entry.
                this.trackDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Same as download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadFile(final String uri) {
        return this.download(uri, false, false, null);
    }

    /**
     * Returns false when there is no map, the URI is empty, there is no network, or the URI is not
     * cached. An empty stored path returns true and changes nothing. A missing file is marked
     * uncached and READY at once, without a broadcast.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (!(cacheMap != null && uri != null && uri.length() > 0 && NetworkUtils.isConnected() && cacheMap.isCached(uri))) {
            return false;
        }
        final String path = cacheMap.getPath(uri);
        if (path == null || path.length() <= 0) {
            return true;
        }
        if (new File(path).exists()) {
            // The delete runs through DeleteFileTask, and the map is updated only in its callback.
            // The method therefore returns true before the file is gone.
            new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                @Override
                public final void onComplete(final boolean deleted) {
                    if (deleted) {
                        cacheMap.setCached(uri, false);
                        cacheMap.setState(uri, CacheItem.CacheState.READY);
                        broadcastDeleted(uri, path);
                    } else {
                        broadcastFailure(uri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(path);
            return true;
        }
        cacheMap.setCached(uri, false);
        cacheMap.setState(uri, CacheItem.CacheState.READY);
        return true;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Bound clients receive a ServiceBinder wrapping this instance, so they can call the
        // public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before anything broadcasts, because both listeners built in the constructor
        // send through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. IMPORTANCE_LOW makes the channel silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // A null map or the shared AudioCacheMap.EMPTY is replaced, so the listener set below is
        // never attached to the shared EMPTY instance.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
        }
        this.cacheMap.statusListener = this.statusForwarder;
        // Each receiver is registered only while its field is null. onDestroy unregisters it and
        // nulls the field again.
        if (this.downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.rallavio.Busines.TaylorSwift.SongsMusic.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.rallavio.Busines.TaylorSwift.SongsMusic.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.rallavio.Busines.TaylorSwift.SongsMusic.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.rallavio.Busines.TaylorSwift.SongsMusic.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.rallavio.Busines.TaylorSwift.SongsMusic.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
        }
        if (this.saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
            // Resetting the in-flight name here means that saves start out unblocked.
            this.savingFileName = "";
        }
        if (this.loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
            this.loadingFileName = "";
        }
        if (this.updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no further broadcasts reach the service while it
        // tears down. The final save below is started after this, so its SAVED broadcast is not
        // handled here.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The last save must start before cacheMap is nulled, because saveFile reads the map. The
        // map stays reachable through the static registry.
        this.saveIfChanged();
        if (this.cacheMap != null) {
            // The map may live on in the registry, so its listeners are cut to stop it calling
            // back into this destroyed service.
            this.cacheMap.statusListener = null;
            this.cacheMap.mapListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Dispatches on the action. START and SET_ITEM take no branch here, so they only ensure
        // the service is running.
        String action = intent.getAction();
        if (!action.equals("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCache.action.START")) {
            if (action.equals("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FILENAME");
                // A missing or empty FILENAME falls back to currentFileName. If both are empty,
                // saveCache and loadFile ignore the request.
                if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
                // Without the ONLY_IF_CHANGED extra, the flag reads false and the save always
                // runs. With it set to true, the save runs only when hasChanged is true.
                if (!intent.getBooleanExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.ONLY_IF_CHANGED", false) || this.hasChanged()) {
                    this.saveCache(fileName);
                }
            } else if (action.equals("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
                this.loadFile(fileName);
            } else if (!action.equals("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCache.action.DOWNLOAD")) {
                    // The autoplay intent is read back as a Parcelable and passed straight to
                    // download; it may be null.
                    this.download(intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FROM_URI"),
                            intent.getBooleanExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCache.action.DELETE")) {
                    this.deleteCachedFile(intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FROM_URI"));
                }
            }
        }
        // The system does not restart the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent query) {
        super.onTaskRemoved(query);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    /**
     * Handles FileDownloader broadcasts. A result is acted on when its cache file is the current
     * one, or when the current map already has an entry for the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.AUDIO_CACHE_FILENAME");
            // False whenever the AUDIO_CACHE_FILENAME extra is missing.
            boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(currentFileName);
            if ("com.rallavio.Busines.TaylorSwift.SongsMusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasEntry(fromUri))) {
                    String toPath = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Re-adding the URI is harmless because pendingDownloads is a set.
                    // activeDownloads is not changed here.
                    trackDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.rallavio.Busines.TaylorSwift.SongsMusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // When the file belongs to another cache but the current map also has the URI,
                    // both this branch and the updater branch below run.
                    if (isCurrentCache || cacheMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                // A cancelled PendingIntent is skipped silently, so only playback
                                // is lost and the download is still recorded.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Computed before the URI is removed from the set, because isPending would
                        // be false afterwards.
                        boolean doDecrement = isCurrentCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (doDecrement) {
                            --activeDownloads;
                            // Clamping at zero keeps extra end events from driving the count
                            // negative. When the last download ends, the changed map is saved and
                            // the notification is removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file; AudioCacheUpdater records it there.
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.TO_PATH");
                        // The updater is started only when the cache name, URI and path are all
                        // non-empty; otherwise the download is not recorded anywhere.
                        if (cacheFileName != null && !cacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every downloader extra across, including AUTOPLAY and
                            // AUTOPLAY_INTENT, then sets the cache name, key and path explicitly.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            if ("com.rallavio.Busines.TaylorSwift.SongsMusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasEntry(fromUri))) {
                    // Both byte counts default to 0 when absent, and they are narrowed to int for
                    // setProgress.
                    long progressBytes = intent.getLongExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.TO_PATH");
                    // Only the file name part of the path is shown.
                    String fileName = "";
                    if (toPath != null) {
                        // For "/music/cache/song.mp3" this gives
                        // "song.mp3", and a path with neither separator is shown whole.
                        int lastIndex = toPath.lastIndexOf('/');
                        // '\\' is searched only when no '/' is present, so "dir\\song.mp3" gives
                        // "song.mp3".
                        if (lastIndex < 0) {
                            lastIndex = toPath.lastIndexOf('\\');
                        }
                        fileName = toPath;
                        if (lastIndex >= 0) {
                            fileName = toPath.substring(lastIndex + 1);
                        }
                    }
                    // The shared builder keeps this progress state. A later download() resets only
                    // the content text before going to the foreground again.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posting under the foreground id updates the existing notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // Cancellation sets the item to CANCELLED. The counter and the pending set are
            // released only when the cache is current or the URI is pending. Here the pending
            // check comes before removal, so no snapshot is needed.
            if ("com.rallavio.Busines.TaylorSwift.SongsMusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasEntry(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                        return;
                    }
                }
                return;
            }
            // Errors set the item to ERROR. A non-empty message is sent on with the URI as FILE;
            // otherwise a generic ERROR with an empty FILE is sent.
            if ("com.rallavio.Busines.TaylorSwift.SongsMusic.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cacheMap.hasEntry(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver broadcasts only for the name in savingFileName. Example: a save starts at
     * 1000, a status change arrives at 1500, and SAVED comes at 2000. lastSaveTime becomes 1000,
     * which is less than lastChangeTime 1500, so hasChanged stays true and the next saveIfChanged
     * writes again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The saver can have written the map before a later change reached it, so only
                    // changes made before the save started count as saved.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Clearing the name lets a new save of the same file start. In all three
                    // outcomes a queued load runs only after the save has ended.
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                } else {
                    return;
                }
            } else {
                if ("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String fileName = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FILENAME");
                    if (fileName != null && fileName.equals(savingFileName)) {
                        broadcastCancelled(fileName);
                        savingFileName = "";
                        if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                            loadFile(pendingLoadFileName);
                            pendingLoadFileName = "";
                        }
                    } else {
                        return;
                    }
                } else {
                    // A failed save leaves lastSaveTime unchanged, so hasChanged stays true and a
                    // later saveIfChanged tries again.
                    if ("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        String fileName = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FILENAME");
                        if (fileName == null || !fileName.equals(savingFileName))
                            return;
                        broadcastError();
                        savingFileName = "";
                        if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                            loadFile(pendingLoadFileName);
                            pendingLoadFileName = "";
                        }
                    } else {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Handles loader broadcasts in two modes, chosen by the MERGE_AND_DELETE extra. A normal load
     * feeds the current cache; a merge load folds another cache file into it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file and mark it as gone.
                        if (!fileName.equals(currentFileName)) {
                            // Nothing happens unless a map is registered under the loaded name.
                            final AudioCacheMap cache = getCache(fileName);
                            if (cache != null) {
                                cache.mapListener = mapListener;
                                cache.statusListener = statusForwarder;
                                if (cache != cacheMap && cacheMap != null) {
                                    // The current map's entries are merged into the loaded map,
                                    // and the loaded map then becomes current.
                                    cache.mergeFrom(cacheMap);
                                }
                                cacheMap = cache;
                                // Registered under currentFileName, so the next save writes the
                                // merged map to the current file.
                                registerCache(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete callback ignores the result.
                                final File fileStreamPath = getFileStreamPath(fileName);
                                final String absolutePath = fileStreamPath.getAbsolutePath();
                                if (fileStreamPath.exists()) {
                                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(final boolean deleted) {
                                        }
                                    }).execute(absolutePath);
                                }
                                // From now on isNotFound reports this name as true, and the
                                // registry entry for it is dropped.
                                markNotFound(AudioCacheService.this, fileName);
                                if (caches != null) {
                                    caches.remove(fileName);
                                }
                                // Stamped so that hasChanged is true and the merged map gets
                                // saved.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else {
                        if (fileName.equals(currentFileName)) {
                            // switchCache with merge picks up the map registered under this name.
                            // If that map differs from the current one, it merges the current
                            // entries into it, so changes made during the load are kept.
                            switchCache(fileName, true);
                            if (fileName.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            } else {
                if ("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String fileName = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FILENAME");
                    if (fileName == null || !fileName.equals(loadingFileName)) {
                        return;
                    }
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                    return;
                }
                // In merge mode the name is marked not found with no loadingFileName check;
                // markNotFound ignores a null name. Otherwise a missing file for the active load
                // sends a generic error and clears the marker.
                if ("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    String fileName = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FILENAME");
                    if (intent.getBooleanExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.MERGE_AND_DELETE", false)) {
                        markNotFound(AudioCacheService.this, fileName);
                        return;
                    }
                    if (fileName == null || !fileName.equals(loadingFileName)) {
                        return;
                    }
                    broadcastError();
                    loadingFileName = "";
                    return;
                } else {
                    if (!"com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                        return;
                    }
                    String fileName = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.FILENAME");
                    // Errors from a merge load are dropped without any broadcast.
                    if (intent.getBooleanExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.MERGE_AND_DELETE", false)) {
                        return;
                    }
                    if (fileName == null || !fileName.equals(loadingFileName)) {
                        return;
                    }
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater broadcasts for downloads recorded in a cache other than the
     * current one. SAVED always re-broadcasts DOWNLOADED and sends the autoplay intent. Any of
     * SAVED, CANCELLED or ERROR releases the pending entry and the counter, but only for a key
     * that is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.PATH");
                if (intent.getBooleanExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                        }
                    }
                }
                // A non-pending key still gets its DOWNLOADED broadcast, but the counter is left
                // alone because download() did not count it.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return;
                }
                broadcastDownloaded(key, path);
                return;
            }

            // Cancellation only releases the counter and the pending entry. It sends no broadcast
            // and changes no map state.
            if ("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.KEY");
                if (key == null || key.length() <= 0 || !isPending(key)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
                return;
            }

            // Like cancellation, an updater error only frees the slot and sends no ERROR
            // broadcast.
            if ("com.rallavio.Busines.TaylorSwift.SongsMusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.rallavio.Busines.TaylorSwift.SongsMusic.extra.KEY");
                if (key == null || key.length() <= 0 || !isPending(key)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

}
