package com.melrovik.accd;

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

// AudioCacheService manages the audio cache files and the downloads
// of the audio files tracked in them
public class AudioCacheService extends Service implements AudioCacheApi {
    private String currentFileName = "";
    private String loadingFileName;
    private String savingFileName;
    private String queuedFileName = "";

    private int activeDownloads;

    private long lastSaveTime;
    private long savingStartTime;
    private long lastUpdateTime;
    private static Map<String, AudioCacheMap> cacheMaps;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private Set<String> pendingDownloads;
    private StatusListener listener;

    LocalBroadcastManager broadcastManager;

    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String correlationKey, String path, boolean fileDeleted) {
            // Forwards delete results reported by AudioCacheMap as DELETED or ERROR broadcasts.
            if (fileDeleted) {
                broadcastDeleted(correlationKey, path);
            } else {
                broadcastErrorMessage(correlationKey, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // The cache map of the current cache file
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    // The StatusListener passes status changes of cache items
    // on as broadcasts
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // Every status change marks the map as modified, which makes saveCurrentCache() write
            // the file.
            lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.melrovik.accd.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.melrovik.accd.extra.STATUS", status.name());
            intent.putExtra("com.melrovik.accd.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    // registerCacheMap registers the cache map for the given key,
    // or removes the registration when the map is null
    public static void registerCacheMap(String key, AudioCacheMap map) {
        // The registry is static, so maps outlive a single service instance and other components
        // can reach them by name. Null or empty keys are ignored, and a null map removes the
        // entry.
        if (key == null || key.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(key, map);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    // getCacheMap gets the last known registered AudioCacheMap
    // based on the provided key, or null if there is none
    public static AudioCacheMap getCacheMap(String key) {
        // Returns null for a null or empty key, and before any map has been registered.
        if (key != null && key.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(key);
            }
        }
        return null;
    }

    // saveCurrentCache saves the current cache, if it has changed since the last time it
    // was saved
    private void saveCurrentCache() {
        // This saves under currentFileName. Nothing happens when no file is set, nothing has
        // changed, or that file is already being saved.
        if (!isChangedSinceSave()) {
            return; // no need to save, no modifications
        }
        startSaving(currentFileName, cacheMap);
    }

    // markNotFound remembers that the given cache file was not found, so that
    // mergeAndDelete() does not try to load it again
    private static void markNotFound(Context context, String file) {
        // The preference file name and the "notfound_" prefix must match the lookup in
        // mergeAndDelete(). apply() writes to disk in the background, but the new value is visible
        // to readers at once.
        if (file == null || file.length() <= 0) {
            return;
        }
        SharedPreferences sharedPrefs;
        sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + file, true);
                editor.apply();
            }
        }
    }

    // startSaving starts a saver for the given cache file, with the given
    // cache map (in memory)
    private void startSaving(String cacheFileName, AudioCacheMap cacheMap) {
        if (cacheFileName == null || cacheFileName.length() <= 0) {
            return;
        } else if (cacheMap == null || cacheFileName.equals(savingFileName)) {
            return; // already saving that name of file
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver is handed only the filename, so the map must be registered under that name
        // before the saver starts. Registering also replaces any map already held under that name.
        registerCacheMap(cacheFileName, cacheMap);
        intent.putExtra("com.melrovik.accd.extra.FILENAME", cacheFileName);
        // This is set before the saver starts. Any further request for the same file is dropped
        // until a SAVED, CANCELLED or ERROR broadcast for it clears this field.
        savingFileName = cacheFileName;
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    // setCurrentFile sets the current file to the given file, optionally
    // merging any previous cacheMap
    private void setCurrentFile(String filename, boolean merge) {
        // get a cache map for the new filename
        AudioCacheMap map = getCacheMap(filename);
        // The shared registry is checked first, so a map already held in memory under this name is
        // reused instead of reloaded. That map may have been left by an earlier service instance.
        // When no map exists, an empty one (with merge, the current one) is registered at once and
        // the loaded file is merged with it later.
        if (map == null) {
            // no cache map in memory yet -- start a new one
            if (!merge || cacheMap == null) {
                cacheMap = new AudioCacheMap(deleteListener);
            }
            cacheMap.statusListener = statusListener;
            AudioCacheService.registerCacheMap(filename, cacheMap);
            // initiate loading of the new file into the cache map
            loadFile(filename);
        } else {
            // in-memory cache map exists
            // Update the listeners to this service
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself when the registry
            // returns the map already in use.
            if (cacheMap != null && merge && map != cacheMap) {
                // merge in previous cache map
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // This is set last. The loader receiver applies a normal LOADED result only when its
        // filename equals this field.
        currentFileName = filename;
    }

    // to judge by lastUpdateTime and lastSaveTime
    private boolean isChangedSinceSave() {
        // Both times come from System.currentTimeMillis(). Example: a status change at 1000 and a
        // save confirmed at 1200 give false; another change at 1300 gives true. Equal times count
        // as unchanged.
        if (lastUpdateTime > lastSaveTime) {
            // modified
            return true;
        }
        return false;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and reused for every update. setOnlyAlertOnce keeps each
        // progress update from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // saveFile saves the current cache map to the given cache file
    private void saveFile(String cacheFileName) {
        startSaving(cacheFileName, cacheMap);
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     loadFile starts the loader for the given cache file, unless that file is already
     being loaded
     */
    final void loadFile(String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0) {
            return;
        } else if (cacheFileName.equals(loadingFileName)) {
            return; // already loading name of file
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.melrovik.accd.extra.FILENAME", cacheFileName);
        // This guards against a second loader for the same file. The loader receiver clears it on
        // CANCELLED, FILE_NOT_FOUND, ERROR, or LOADED for the current file.
        loadingFileName = cacheFileName;
        startService(intent);
        // A direct load satisfies a queued request for the same file. The queue slot is emptied so
        // the saver receiver does not load the file a second time.
        if (cacheFileName.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    // broadcastError broadcasts an error that is not specific to any particular
    // cache item or file
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.melrovik.accd.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // An empty FILE marks an error that is not tied to any file.
        intent.putExtra("com.melrovik.accd.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    // updateProgress sets the progress of the given item in the cache map
    public final void updateProgress(String key, int progressPercent) { // AudioCacheApi
        if (cacheMap != null) {
            cacheMap.setProgress(key, progressPercent);
        }
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.melrovik.accd.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.melrovik.accd.extra.FROM_URI", key);
        intent.putExtra("com.melrovik.accd.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    // setItemStatus sets the status of the given item in the cache map
    public final void setItemStatus(String key, CacheItem.Status status) { // AudioCacheApi
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    // setItemCached sets whether the given item is cached in the cache map
    public final void setItemCached(String key, boolean cached) { // AudioCacheApi
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    // CLIENT message receiver
    @Override
    public IBinder onBind(Intent intent) { // Service
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() { // Service
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(getApplicationContext());

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // passed to the notification builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // must assign a notification channel to this service
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // if we don't have a cache, or the cache we had was the empty one,
        // we make a new one
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener; // add status listener, if not added already

        // register broadcast receivers for events with the FileDownloader,
        // AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
        if (fileDownloaderReceiver == null) {
            // Each receiver is registered at most once per instance; onDestroy() unregisters them
            // and sets them back to null.
            IntentFilter filter = new IntentFilter("com.melrovik.accd.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.melrovik.accd.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.melrovik.accd.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.melrovik.accd.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.melrovik.accd.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrovik.accd.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.melrovik.accd.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.melrovik.accd.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // This starts the save guard empty, so no request is dropped while waiting for a
                // result.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrovik.accd.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.melrovik.accd.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.melrovik.accd.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.melrovik.accd.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrovik.accd.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.melrovik.accd.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.melrovik.accd.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() { // Service
        // Receivers are removed before the final save, so this instance never sees that save's
        // result. The load and save guards are cleared along with them.
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache(); // save any unsaved changes
        if (cacheMap != null) {
            // unregister our listeners so that we are
            // not notifying nor receiving updates from
            // a doomed service
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // The map stays in the static registry, where a later setCurrentFile() can pick it up and
        // reattach listeners.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() { // Service
        super.onLowMemory();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)  { // Service
        // Expects a non-null intent that has an action.
        String action = intent.getAction();
        // clients set the action to pick an operation, and arguments
        // from the client are specified using extras

        if (action.equals("com.melrovik.accd.AudioCache.action.START")) {
            // This action only starts the service
        }
        else if (action.equals("com.melrovik.accd.AudioCache.action.SAVE_CACHE")) {
            // The current audio cache may be saved
            String currentPath = intent.getStringExtra("com.melrovik.accd.extra.FILENAME");
            if (currentPath == null || currentPath.length() == 0) {
                // if not given a specific filename, will
                // save to the current cache file
                if (currentFileName == null || currentFileName.length() <= 0) {
                    currentPath = null; // given file or cached path are required
                }
                else {
                    // no given file but we do have
                    // a default
                    currentPath = currentFileName;
                }
            }
            if (currentPath != null) {
                // can only save if a file is given, or has
                // been previously cached
                if (intent.getBooleanExtra("com.melrovik.accd.extra.ONLY_IF_CHANGED", false) == false ||
                        isChangedSinceSave()) {
                    saveFile(currentPath);
                }
            }
        }
        else if (action.equals("com.melrovik.accd.AudioCache.action.LOAD_CACHE")) {
            // The audio cache may be re-loaded
            String currentPath = intent.getStringExtra("com.melrovik.accd.extra.FILENAME");
            if (currentPath == null || currentPath.length() == 0) {
                // if not given a specific filename, will
                // assume we are supposed to load the
                // current cache
                if (currentFileName == null || currentFileName.length() <= 0) {
                    currentPath = null; // given file or cached path are required
                }
                else {
                    // no given file but we do have
                    // a default
                    currentPath = currentFileName;
                }
            }
            if (currentPath != null) {
                loadFile(currentPath);
            }
        }
        else if (action.equals("com.melrovik.accd.AudioCache.action.SET_ITEM")) {
            // nothing to do for this action
        }
        else if (action.equals("com.melrovik.accd.AudioCache.action.DOWNLOAD")) {
            // Downloads the given URI into the cache, unless it is already
            // cached and the EXTRA_OVERWRITE flag is not set.
            startDownload(
                intent.getStringExtra("com.melrovik.accd.extra.FROM_URI"),
                intent.getBooleanExtra("com.melrovik.accd.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.melrovik.accd.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.melrovik.accd.extra.AUTOPLAY_INTENT")
            );
        }
        else if (action.equals("com.melrovik.accd.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.melrovik.accd.extra.FROM_URI"));
        }

        // With START_NOT_STICKY, a service killed by the system is not recreated until a new start
        // request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) { // Service
        // Returning true asks the system to call onRebind() when clients bind again.
        return true;
    }

    // mergeAndDelete will check if the given file, if valid, is currently loaded or
    // has been marked as not found, and if neither of these conditions hold, it will
    // load the file and merge its contents with the current cache, then delete it
    public final void mergeAndDelete(String cacheFileName) { // AudioCacheApi
        // cacheFileName must not be null. Files recorded by markNotFound() are skipped, and so is
        // the current file. The merge itself happens in AudioCacheLoaderReceiver when LOADED
        // arrives with MERGE_AND_DELETE set.
        if (cacheFileName.length() > 0) {
            // check if the given file should be loaded (i.e. it hasn't been marked
            // as not found)
            boolean previouslyNotFound = false;
            if (cacheFileName.length() > 0) {
                SharedPreferences sharedPrefs;
                sharedPrefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPrefs != null) {
                    previouslyNotFound = sharedPrefs.getBoolean("notfound_" + cacheFileName, false);
                }
            }
            if (!previouslyNotFound && !cacheFileName.equals(currentFileName)) {
                // loadingFileName is not set here. A merge load therefore does not block a normal
                // load, and the normal load-result checks do not match it.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.melrovik.accd.extra.FILENAME", cacheFileName);
                // mark the file to be merged and deleted after it is loaded
                // into a temporary cache
                intent.putExtra("com.melrovik.accd.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.melrovik.accd.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.melrovik.accd.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.melrovik.accd.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    // changeFile switches which cache file is being used
    public final void changeFile(String file) { // AudioCacheApi
        // file must not be null. An empty name leaves the current file unchanged.
        if (file.length() <= 0) {
            return; // invalid
        }
        // save previous file (if we have one)
        if (cacheMap == null) {
            // no cache map exists yet
        }
        else if (file.equals(currentFileName)) {
            // already the same file, no point loading it again
            return;
        }
        else {
            // A map that was never tied to a file is not saved. It is passed on with merge set, so
            // setCurrentFile() can fold it into a map already registered under the new name.
            if (currentFileName == null || currentFileName.length() <= 0) {
                // no previous filename, presumably a
                // prior download or write into the cache map
                // occurred with no filename being set
                setCurrentFile(file, true);
                return;
            }
            else {
                // persist the existing cache map to disk with
                // the previous filename
                AudioCacheService.registerCacheMap(currentFileName, cacheMap);
                saveFile(currentFileName);
            }
        }

        // There is no merge here. The old map was handed to the saver under its own name, and its
        // entries stay out of the new file.
        setCurrentFile(file, false);
    }

    final boolean isPending(String key) {
        return ((pendingDownloads != null) && (key != null) && pendingDownloads.contains(key));
    }

    public final boolean download(String key) { // AudioCacheApi
        return startDownload(key, false, false, null);
    }

    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already in pendingDownloads returns at once. It touches neither activeDownloads
        // nor the notification, so repeated requests do not start a second downloader.
        if (isPending(fromUri)) {
            return true; // download already in progress
        }

        if (cacheMap == null) {
            return false; // haven't been initialized with any cache yet
        }

        if (fromUri == null || fromUri.length() <= 0) {
            return false; // invalid URI
        }

        if (!overwrite && (cacheMap.hasCachedFile(fromUri))) {
            // there appears to be a cache path for the requested URI
            String path = cacheMap.getPath(fromUri);
            // A map entry alone is not enough: the file must still exist on disk, otherwise the
            // item is downloaded again.
            if ((new File(path)).exists()) {
                // file has been confirmed to be cached, so we need not
                // re-download it
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.melrovik.accd.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.melrovik.accd.extra.FROM_URI", fromUri);
                intent.putExtra("com.melrovik.accd.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        if (!ConnectivityChecker.isConnected()) {
            return false;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // This counts downloads that hold the foreground notification. The receivers decrement it
        // for each pending key that finishes, is cancelled or fails. At zero they save the cache
        // and leave the foreground.
        activeDownloads++;

        // This uses the same id as the progress updates in FileDownloaderReceiver, so each update
        // replaces this notification instead of adding another.
        startForeground(R.id.audio_download_notification, notification);

        // Queue the file to be downloaded
        cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

        String cachePath;

        // make sure the cache directory exists
        (new File(cacheMap.getDirectory())).mkdirs();

        // generate a filename to determine where to store the cached copy of the audio file
        cachePath = cacheMap.generatePath(fromUri);

        // add association from the key to the cache path
        cacheMap.setPath(fromUri, cachePath);

        // send a download request for the file
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.melrovik.accd.extra.FROM_URI", fromUri);
        intent.putExtra("com.melrovik.accd.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("com.melrovik.accd.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.melrovik.accd.extra.AUTOPLAY", autoplay);
        // This tags the download with the cache file that is current at request time. The
        // receivers compare it with currentFileName to tell whether a result still belongs to the
        // map in memory after changeFile().
        intent.putExtra("com.melrovik.accd.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.melrovik.accd.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.melrovik.accd.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // This is always false. Whether to overwrite is decided only by the cache check above.
        intent.putExtra("com.melrovik.accd.extra.OVERWRITE", false);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.melrovik.accd.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        startService(intent);
        // This is recorded after the downloader starts. From here on, isPending() makes repeated
        // requests for this key return early.
        addPendingDownload(fromUri);

        return true;
    }

    final void broadcastCancelled(String path) {
        Intent intent = new Intent();
        intent.setAction("com.melrovik.accd.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.melrovik.accd.extra.FILENAME", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.melrovik.accd.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.melrovik.accd.extra.FROM_URI", key);
        intent.putExtra("com.melrovik.accd.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String path) {
        Intent intent = new Intent();
        intent.setAction("com.melrovik.accd.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.melrovik.accd.extra.FILENAME", path);
        broadcastManager.sendBroadcast(intent);
    }

    public final void cancelDownload(String key) { // AudioCacheApi
        if (cacheMap == null || key == null || key.length() <= 0) {
            return;
        }
        CacheItem.Status status = cacheMap.getStatus(key);
        // Only queued or downloading items can be cancelled. The outcome arrives later as a
        // FileDownloader CANCELLED broadcast, not from this call.
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.melrovik.accd.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.melrovik.accd.extra.FROM_URI", key);
            intent.putExtra("com.melrovik.accd.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.melrovik.accd.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    public final boolean deleteCachedFile(final String key) { // AudioCacheApi
        // Returns true when a deletion was started or there was nothing left to delete. The
        // outcome of a background delete arrives as a DELETED or ERROR broadcast. Returns false
        // without a map, with an empty key, while offline, or when the key has no cached file.
        if (cacheMap == null) {
            return false;
        }
        if (key == null || key.length() <= 0) {
            return false;
        }
        if (!ConnectivityChecker.isConnected()) {
            return false;
        }
        if (cacheMap.hasCachedFile(key) == false) {
            return false;
        }
        final String path = cacheMap.getPath(key);
        // An empty path counts as success, although no file is touched and the item is left as it
        // is.
        if (path == null || path.length() <= 0) {
            return true;
        }
        File file = new File(path);
        if (!file.exists()) {
            // the file is already gone, only update the item
            cacheMap.setCached(key, false);
            cacheMap.setStatus(key, CacheItem.Status.READY);
            return true;
        }

        // Delete the file in the background
        final AudioCacheMap map = cacheMap;
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onComplete(boolean result) {
                if (result) {
                    map.setCached(key, false);
                    map.setStatus(key, CacheItem.Status.READY);
                    broadcastDeleted(key, path);
                }
                else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }
        }).execute(new String[]{path});
        return true;
    }

    // getItem returns the cache item for the specified key
    public final CacheItem getItem(String key) { // AudioCacheApi
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    // isTracked returns whether the specified item is being tracked
    // in the audio cache
    public final boolean isTracked(String key) { // AudioCacheApi
        if (cacheMap != null) {
            return cacheMap.contains(key);
        } else {
            return false;
        }
    }

    // isCachedFile returns whether the specified item has a cached file
    public final boolean isCachedFile(String key) { // AudioCacheApi
        if (cacheMap != null) {
            return cacheMap.hasCachedFile(key);
        } else {
            return false;
        }
    }

    // getFilePath returns the path of the file currently in the cache map
    // for the specified download path
    public final String getFilePath(String key) { // AudioCacheApi
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        } else {
            return "";
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.melrovik.accd.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String path = intent.getStringExtra("com.melrovik.accd.extra.FILENAME");
                if (path != null && path.length() > 0) {
                    // Two kinds of load share this action. Merge loads come from mergeAndDelete()
                    // and carry MERGE_AND_DELETE. Normal loads are applied only when their
                    // filename still equals currentFileName, so a load that finishes after
                    // changeFile() has moved on is ignored.
                    if (intent.getBooleanExtra("com.melrovik.accd.extra.MERGE_AND_DELETE", false)) {
                        // The current map is merged into the loaded
                        // map, then the loaded file is deleted
                        if (path.length() > 0 && !path.equals(currentFileName)) {
                            // The loaded contents are looked up by filename in the shared
                            // registry. If nothing is registered under that name, the broadcast is
                            // ignored: the file is neither deleted nor marked.
                            AudioCacheMap map = getCacheMap(path);
                            if (map != null) {
                                if (map != null) {
                                    // update the listeners to this service
                                    map.deleteListener = deleteListener;
                                    map.statusListener = statusListener;
                                    // The current map is merged into the loaded map. The loaded
                                    // map then becomes current and is registered under the current
                                    // filename, so its entries go into the current cache file on
                                    // the next save.
                                    if (map != cacheMap && cacheMap != null) {
                                        // merge in previous cache map
                                        map.merge(cacheMap);
                                    }
                                    cacheMap = map;
                                    AudioCacheService.registerCacheMap(currentFileName, cacheMap);
                                }
                                // The path is resolved in the app's private files directory, where
                                // getFileStreamPath() looks.
                                File mergeDeleteFile = getFileStreamPath(path);
                                String fileAbsolutePath = mergeDeleteFile.getAbsolutePath();
                                if (mergeDeleteFile.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean result) {
                                            // nothing to do once the merged file is deleted
                                        }
                                    }).execute(new String[]{fileAbsolutePath});
                                }
                                // remember the merged file as not found,
                                // so that it is not merged again
                                markNotFound(AudioCacheService.this, path);
                                if (path != null && path.length() > 0 && cacheMaps != null) {
                                    // This drops the temporary registration, so the merged map can
                                    // be reached only under the current filename.
                                    cacheMaps.remove(path);
                                }
                                // This marks the merged result as unsaved, so saveCurrentCache()
                                // writes it.
                                lastUpdateTime = System.currentTimeMillis();
                                broadcastLoaded(path);
                            }
                        }
                    }
                    else if (path.equals(currentFileName)) {
                        // We have loaded the requested cache
                        setCurrentFile(path, true);
                        if (path.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // This counts as a modification, so the map that setCurrentFile() merged
                        // is written on the next saveCurrentCache().
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(path);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.melrovik.accd.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("com.melrovik.accd.extra.FILENAME");
                if (path != null && path.equals(loadingFileName)) {
                    // Our load was cancelled
                    broadcastCancelled(path);
                    loadingFileName = "";
                }
            }
            else if ("com.melrovik.accd.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String path = intent.getStringExtra("com.melrovik.accd.extra.FILENAME");
                // A missing merge source is recorded so that mergeAndDelete() does not request it
                // again. A missing normal cache file is reported only if it is the file being
                // loaded.
                if (intent.getBooleanExtra("com.melrovik.accd.extra.MERGE_AND_DELETE", false)) {
                    // remember not finding the file to merge,
                    // so that it is not loaded again
                    markNotFound(AudioCacheService.this, path);
                }
                else if (path != null && path.equals(loadingFileName)) {
                    // the requested cache file could not be found
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.melrovik.accd.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.melrovik.accd.extra.FILENAME");
                // Failed merge loads are not recorded, so a later mergeAndDelete() call tries the
                // file again.
                if (!intent.getBooleanExtra("com.melrovik.accd.extra.MERGE_AND_DELETE", false)
                        && path != null && path.equals(loadingFileName)) {
                    // the requested cache file could not be loaded
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.melrovik.accd.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String path = intent.getStringExtra("com.melrovik.accd.extra.FILENAME");
                // Results for any other filename are ignored, so a late broadcast from an earlier
                // save cannot clear the guard of the current one.
                if (path != null && path.equals(savingFileName)) {
                    // We have saved the current cache
                    // changes made after the save started may be missing from the file
                    lastSaveTime = savingStartTime; // save has been updated
                    Intent answerIntent = new Intent();
                    answerIntent.setAction("com.melrovik.accd.AudioCache.broadcast.SAVED");
                    answerIntent.addCategory("android.intent.category.DEFAULT");
                    answerIntent.putExtra("com.melrovik.accd.extra.FILENAME", path);
                    broadcastManager.sendBroadcast(answerIntent);
                    savingFileName = "";
                    // A queued load runs only after the save ends, whether the save succeeded, was
                    // cancelled or failed.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.melrovik.accd.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("com.melrovik.accd.extra.FILENAME");
                if (path != null && path.equals(savingFileName)) {
                    // Our save was cancelled
                    broadcastCancelled(path);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.melrovik.accd.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.melrovik.accd.extra.FILENAME");
                if (path != null && path.equals(savingFileName)) {
                    // Our save failed
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.melrovik.accd.extra.AUDIO_CACHE_FILENAME");
            // Results are applied to the in-memory map when the download was tagged with the
            // current file or the key is already tracked in it.
            boolean belongsToCurrentFile = (audioCacheFilename != null &&
                    audioCacheFilename.equals(currentFileName));

            if ("com.melrovik.accd.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.melrovik.accd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (belongsToCurrentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.melrovik.accd.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.melrovik.accd.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory("android.intent.category.DEFAULT");
                        downloadingIntent.putExtra("com.melrovik.accd.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.melrovik.accd.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.melrovik.accd.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.melrovik.accd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (belongsToCurrentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.melrovik.accd.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.melrovik.accd.extra.AUTOPLAY", false)) {
                            PendingIntent notifyIntent = intent.getParcelableExtra("com.melrovik.accd.extra.AUTOPLAY_INTENT");
                            if (notifyIntent != null) {
                                try {
                                    notifyIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // nothing to do
                                    ;
                                }
                            }
                        }
                        // A download tagged with the current file counts as pending even when its
                        // key is not in pendingDownloads.
                        boolean wasPending = (belongsToCurrentFile || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // The set is dropped when it becomes empty; isPending() treats null as
                            // empty.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // At zero the cache is saved and the foreground notification is removed.
                        // The floor at zero keeps extra results from driving the count negative.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is written into that file by
                    // AudioCacheUpdater. All extras are copied across, so AUTOPLAY and its intent
                    // reach the updater's SAVED reply.
                    if (!belongsToCurrentFile) {
                        // must update a cached file with downloaded status
                        String targetFile = intent.getStringExtra("com.melrovik.accd.extra.AUDIO_CACHE_FILENAME");
                        String toPath = intent.getStringExtra("com.melrovik.accd.extra.TO_PATH");
                        if (targetFile != null && !targetFile.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.melrovik.accd.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.melrovik.accd.extra.AUDIO_CACHE_FILENAME", targetFile);
                            updateIntent.putExtra("com.melrovik.accd.extra.KEY", fromUri);
                            updateIntent.putExtra("com.melrovik.accd.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.melrovik.accd.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.melrovik.accd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!belongsToCurrentFile && !cacheMap.contains(fromUri)) {
                        return;
                    }
                    long progressBytes = intent.getLongExtra("com.melrovik.accd.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.melrovik.accd.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.melrovik.accd.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null) {
                        // Example: "/data/x/track.mp3" gives "track.mp3". A backslash is tried
                        // only when there is no slash, and a name with neither is used whole.
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            fileName = toPath.substring(pos + 1);
                        }
                        else {
                            fileName = toPath;
                        }
                    }

                    // The shared builder is reused, so the title and flags from
                    // getNotificationBuilder() carry over and only the text and progress change.
                    Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.melrovik.accd.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.melrovik.accd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (belongsToCurrentFile || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean wasPending = (belongsToCurrentFile || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.melrovik.accd.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.melrovik.accd.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (belongsToCurrentFile || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errMessage = intent.getStringExtra("com.melrovik.accd.extra.ERROR_MESSAGE");
                        if (errMessage != null && errMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.melrovik.accd.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory("android.intent.category.DEFAULT");
                            errorIntent.putExtra("com.melrovik.accd.extra.ERROR_MESSAGE", errMessage);
                            errorIntent.putExtra("com.melrovik.accd.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean wasPending = (belongsToCurrentFile || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.melrovik.accd.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.melrovik.accd.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Report downloaded status
                    String path = intent.getStringExtra("com.melrovik.accd.extra.PATH");
                    if (intent.getBooleanExtra("com.melrovik.accd.extra.AUTOPLAY", false)) {
                        PendingIntent notifyIntent = intent.getParcelableExtra("com.melrovik.accd.extra.AUTOPLAY_INTENT");
                        if (notifyIntent != null) {
                            try {
                                notifyIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // nothing to do
                                ;
                            }
                        }
                    }
                    // Updater results carry KEY and PATH instead of FROM_URI and TO_PATH.
                    // DOWNLOADED is broadcast whether or not the key was pending; only a pending
                    // key decrements activeDownloads.
                    boolean wasPending = isPending(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (wasPending) {
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else {
                        // broadcast downloaded anyway
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.melrovik.accd.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.melrovik.accd.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean wasPending = isPending(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (wasPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.melrovik.accd.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.melrovik.accd.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean wasPending = isPending(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (wasPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
