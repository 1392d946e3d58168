package com.jalvelix.yullmp3;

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
 * A Service that manages a local audio cache.
 * Each cache is stored in its own file, and AudioCacheService handles loading and saving these caches, downloading
 * items into the current cache, and deleting them.  The methods of this class can also be used to check the state of
 * cached items directly.  The cache map for each file name can be retrieved and registered.
 */

@SuppressWarnings({"unused", "WeakerAccess"})
public class AudioCacheService extends Service implements AudioCacheCallbacks {

    // ================================================================================================================
    // ================================ M E M B E R ===== D A T A =====================================================
    // ================================================================================================================

    /* Sends and receives local broadcasts */
    LocalBroadcastManager broadcastManager;

    /* Manages display of notifications */
    private NotificationManager notificationManager;

    /* Builds the download notification */
    private NotificationCompat.Builder notificationBuilder;

    /* Current active file downloads */
    private Set<String> activeDownloads;

    /* Number of active file downloads */
    private int activeDownloadCount;

    /* file saver broadcast receiver */
    private AudioCacheSaverReceiver saverReceiver;

    /* file loader broadcast receiver */
    private AudioCacheLoaderReceiver loaderReceiver;

    /* database updater broadcast receiver */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /* file downloader broadcast receiver */
    private FileDownloaderReceiver downloaderReceiver;

    /* File currently being saved */
    private String savingFileName;

    /* File currently being loaded */
    private String loadingFileName;

    /* Last time the data was saved to disk */
    private long lastSaveTime;

    /* Last time the data changed */
    private long lastChangeTime;

    /*  The name of the file currently marked as pending to load */
    private String pendingFileName = "";

    /**
     * An anonymous instance of this interface is registered with the AudioCacheMap.
     * It reports the result of deleting the file of a cached item.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {

        /**
         * Called when deleting a file has finished.
         *
         * @param fileName The key of the item whose file deletion was requested.
         * @param path     The full path to the file
         * @param result   Whether the file was successfully deleted.
         */
        public void onFileDeleted(String fileName, String path, boolean result) {

            // Check result
            if (result) {

                // Success, broadcast delete
                broadcastDeleted(fileName, path);
            } else {

                // Deletion failed, broadcast error
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /* The current cache */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /* The name of the file associated with the current cache */
    String currentFileName = "";

    /* Listener which is passed item status changes */
    private AudioCacheCallbacks.StatusListener statusListener;

    /* The map of file name to AudioCacheMap */
    private static Map<String, AudioCacheMap> cacheMaps;


    // ================================================================================================================
    // ================================ S E R V I C E ==================================================================
    // ================================================================================================================

    /**
     * Retrieve binder object
     *
     * @param intent The intent that was used to bind to this service, as given to Context.bindService.
     * @return Return an IBinder through which clients can call on to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return a binder wrapping this service
        return new ServiceBinder<>(this);
    }

    /**
     * Service lifecycle listener
     */
    @Override
    public void onCreate() {

        // Call parent lifecycle handler
        super.onCreate();

        // Retrieve application broadcast manager and store for later use
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Retrieve notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create notification channel if running on devices running Android 8.0 (API level 26) and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create notification channel
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Configure notification channel
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // A channel's behaviour is fixed by the system once created, so these settings take
            // effect only the first time the channel is made.
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Add notification channel to manager
            notificationManager.createNotificationChannel(channel);
        }

        // Create the audio cache map and set the callback
        if (cacheMap == null || cacheMap == AudioCacheMap.defaultCacheMap) {

            // Create the audio cache map
            cacheMap = new AudioCacheMap(mapListener);
        }

        // Set status callback
        cacheMap.statusListener = statusCallback;


        // Instantiate and register receiver for FileDownloader broadcasts
        if (downloaderReceiver == null) {

            // Create intent filter to receive FileDownloader broadcasts
            IntentFilter intFilter = new IntentFilter("com.jalvelix.yullmp3.FileDownloader.broadcast.DOWNLOADED");
            // Each downloader outcome has a branch in FileDownloaderReceiver; an action left out
            // here never reaches it.
            intFilter.addAction("com.jalvelix.yullmp3.FileDownloader.broadcast.DOWNLOADING");
            intFilter.addAction("com.jalvelix.yullmp3.FileDownloader.broadcast.PROGRESS");
            intFilter.addAction("com.jalvelix.yullmp3.FileDownloader.broadcast.CANCELLED");
            intFilter.addAction("com.jalvelix.yullmp3.FileDownloader.broadcast.ERROR");
            // A local broadcast whose intent carries a category matches only filters that list
            // that category. Every sender here adds CATEGORY_DEFAULT, so the filter must include
            // it.
            intFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver
            downloaderReceiver = new FileDownloaderReceiver();

            // Register to receive FileDownloader broadcasts
            broadcastManager.registerReceiver(downloaderReceiver, intFilter);
        }

        // savingFileName starts as an empty string so that no real file name counts as being
        // saved.
        if (saverReceiver == null) {

            // Create intent filter to receive AudioCacheSaver broadcasts
            IntentFilter intFilter = new IntentFilter("com.jalvelix.yullmp3.AudioCacheSaver.broadcast.SAVED");
            // CANCELLED and ERROR both release savingFileName and start any pending load, just as
            // SAVED does.
            intFilter.addAction("com.jalvelix.yullmp3.AudioCacheSaver.broadcast.CANCELLED");
            intFilter.addAction("com.jalvelix.yullmp3.AudioCacheSaver.broadcast.ERROR");
            // Needed for the same category matching as the downloader filter.
            intFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver
            saverReceiver = new AudioCacheSaverReceiver();

            // Register to receive AudioCacheSaver broadcasts
            broadcastManager.registerReceiver(saverReceiver, intFilter);

            // Init the currently saving file name
            savingFileName = "";
        }
        // loadingFileName starts as an empty string so the first loadFile call for any name
        // proceeds.
        if (loaderReceiver == null) {

            // Create intent filter to receive AudioCacheLoader broadcasts
            IntentFilter intFilter = new IntentFilter("com.jalvelix.yullmp3.AudioCacheLoader.broadcast.LOADED");
            // FILE_NOT_FOUND and ERROR are handled differently for merge loads than for ordinary
            // ones.
            intFilter.addAction("com.jalvelix.yullmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intFilter.addAction("com.jalvelix.yullmp3.AudioCacheLoader.broadcast.CANCELLED");
            intFilter.addAction("com.jalvelix.yullmp3.AudioCacheLoader.broadcast.ERROR");
            // Needed for the same category matching as the downloader filter.
            intFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver
            loaderReceiver = new AudioCacheLoaderReceiver();

            // Register to receive AudioCacheLoader broadcasts
            broadcastManager.registerReceiver(loaderReceiver, intFilter);

            // Init the currently loading file name
            loadingFileName = "";
        }
        // Reports from AudioCacheUpdater arrive after a non-current download has been recorded in
        // its own cache file.
        if (updaterReceiver == null) {

            // Create intent filter to receive AudioCacheUpdater broadcasts
            IntentFilter intFilter = new IntentFilter("com.jalvelix.yullmp3.AudioCacheUpdater.broadcast.SAVED");
            // Each of these actions ends tracking of one active download.
            intFilter.addAction("com.jalvelix.yullmp3.AudioCacheUpdater.broadcast.CANCELLED");
            intFilter.addAction("com.jalvelix.yullmp3.AudioCacheUpdater.broadcast.ERROR");
            // Needed for the same category matching as the downloader filter.
            intFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver
            updaterReceiver = new AudioCacheUpdaterReceiver();

            // Register to receive AudioCacheUpdater broadcasts
            broadcastManager.registerReceiver(updaterReceiver, intFilter);
        }
    }

    /**
     * Service lifecycle listener
     *
     * @param intent  The Intent supplied to Context.startService(Intent), as given.
     * @param flags   Additional data about this start request.
     * @param startId A unique integer representing this specific request to start.
     * @return Return value indicating how the system should handle the service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Retrieve intent action
        String action = intent.getAction();

        /**
         * Handle startup from parent activity
         */
        if (action.equals("com.jalvelix.yullmp3.AudioCache.action.START")) {
        }

        /**
         * Handle save cache action
         */
        else if (action.equals("com.jalvelix.yullmp3.AudioCache.action.SAVE_CACHE")) {

            // Retrieve file name to use for save
            String filename = intent.getStringExtra("com.jalvelix.yullmp3.extra.FILENAME");
            // The current name is used only when the extra is null or empty. If both are empty,
            // startSaver does nothing.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {

                // Use current file name
                filename = currentFileName;
            }

            // Get "only if changed" flag
            boolean only = intent.getBooleanExtra("com.jalvelix.yullmp3.extra.ONLY_IF_CHANGED", false);

            // Save unless only changes are to be saved and nothing changed
            if (!only || hasChangedSinceSave()) {

                // Start save
                startSave(filename);
            }
        }

        /**
         * Handle load cache action
         */
        else if (action.equals("com.jalvelix.yullmp3.AudioCache.action.LOAD_CACHE")) {

            // Retrieve file name to use for load
            String filename = intent.getStringExtra("com.jalvelix.yullmp3.extra.FILENAME");
            // Same fallback as SAVE_CACHE; loadFile ignores a name that is still empty.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;

            // Load cache for file name
            loadFile(filename);

        }

        else if (!action.equals("com.jalvelix.yullmp3.AudioCache.action.SET_ITEM")) {

            // Download
            if (action.equals("com.jalvelix.yullmp3.AudioCache.action.DOWNLOAD")) {

                // Get key
                String key = intent.getStringExtra("com.jalvelix.yullmp3.extra.FROM_URI");

                // Get overwrite flag
                boolean overwrite = intent.getBooleanExtra("com.jalvelix.yullmp3.extra.OVERWRITE", false);

                // Get autoplay flag
                boolean autoplay = intent.getBooleanExtra("com.jalvelix.yullmp3.extra.AUTOPLAY", false);

                // Get autoplay intent
                PendingIntent pendingIntent = intent.getParcelableExtra("com.jalvelix.yullmp3.extra.AUTOPLAY_INTENT");

                // Start download
                download(key, overwrite, autoplay, pendingIntent);
            }

            // Delete
            else if (action.equals("com.jalvelix.yullmp3.AudioCache.action.DELETE")) {

                // Get key
                String key = intent.getStringExtra("com.jalvelix.yullmp3.extra.FROM_URI");

                // Start delete
                deleteItem(key);
            }
        }

        /*
         * Do not recreate the service if it is killed.
         */
        return START_NOT_STICKY;
    }

    // Returning true makes the system call onRebind when clients bind again after all have
    // unbound.
    @Override
    public boolean onUnbind(Intent intent) {
        // Continue to allow rebind
        return true;
    }

    /**
     * Service lifecycle listener
     *
     * @param intent The Intent that was used to launch the task being removed.
     */
    @Override
    public void onTaskRemoved(Intent intent) {

        // Call parent lifecycle handler
        super.onTaskRemoved(intent);
    }

    /**
     * Service lifecycle listener
     */
    @Override
    public void onDestroy() {

        // Unregister from receiving FileDownloader broadcasts
        if (downloaderReceiver != null) {

            // Unregister receiver
            broadcastManager.unregisterReceiver(downloaderReceiver);

            // Deallocate
            downloaderReceiver = null;
        }

        // Unregister from receiving AudioCacheSaver broadcasts
        if (saverReceiver != null) {

            // Unregister receiver
            broadcastManager.unregisterReceiver(saverReceiver);

            // Deallocate
            saverReceiver = null;
            // Cleared with the receiver so no save is considered in flight.
            savingFileName = "";
        }

        // Unregister from receiving AudioCacheLoader broadcasts
        if (loaderReceiver != null) {

            // Unregister receiver
            broadcastManager.unregisterReceiver(loaderReceiver);

            // Deallocate
            loaderReceiver = null;
            // Cleared with the receiver so no load is considered in flight.
            loadingFileName = "";
        }

        // Unregister from receiving AudioCacheUpdater broadcasts
        if (updaterReceiver != null) {

            // Unregister receiver
            broadcastManager.unregisterReceiver(updaterReceiver);

            // Deallocate
            updaterReceiver = null;
        }


        // Save if changed
        saveIfChanged();

        // The map can stay reachable through the static cacheMaps registry after this service is
        // gone. Detaching both listeners keeps it from calling back into a destroyed instance.
        if (cacheMap != null) {

            // Clear map listeners
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        // With no map, the item accessors fall back to false, empty strings or empty items, and
        // deleteItem and download return false.
        cacheMap = null;

        // Call parent lifecycle handler
        super.onDestroy();
    }

    // Nothing beyond the default handling; the cache map is kept in memory.
    @Override
    public void onLowMemory() {

        // Call parent lifecycle handler
        super.onLowMemory();
    }


    // ================================================================================================================
    // ======================= P U B L I C === M E T H O D S ==========================================================
    // ================================================================================================================
    // Observers
    /**
     * Returns true when the cache has changed since the last save operation.
     *
     * @return true when the cache has changed since the last successful save
     */
    private boolean hasChangedSinceSave() {

        // Return results
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Deletes the cached file of the item with the given key and marks the item as not cached.
     *
     * @return true if the item was cached and its deletion has been handled or started
     */
    public final boolean deleteItem(String key) {

        // String to hold path to file to be deleted
        String path;

        // Check key and cache
        if (cacheMap != null && key != null && key.length() > 0) {

            // Check storage is available
            if (!StorageCheck.isAvailable()) {

                // Storage unavailable: nothing is changed and false is returned.
                return false;
            }

            // Only cached items are deleted; an uncached key returns false even if it has a path.
            if (!cacheMap.isCached(key))
                return false;

            // Get path
            path = cacheMap.getPath(key);
            // A cached item with no stored path returns true without changing its flags or
            // broadcasting anything.
            if (path == null || path.length() == 0)
                return true;

            // File to delete
            File file = new File(path);

            // When the file exists, the flags change only after the asynchronous delete succeeds,
            // which also broadcasts DELETED. A missing file just resets the flags at once, with no
            // broadcast.
            if (file.exists()) {

                // The map the item is deleted from, kept even if the service is destroyed first
                final AudioCacheMap map = cacheMap;

                // Delete file
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                    // This runs after deleteItem has returned, and updates the map above.
                    @Override
                    public void onComplete(boolean result) {

                        // Check result
                        if (result) {

                            // Set ready state
                            map.setCached(key, false);

                            // Set status
                            map.setStatus(key, CacheItem.Status.READY);

                            // Success, broadcast delete
                            broadcastDeleted(key, path);

                        } else {

                            // Deletion failed, set error message
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);

            } else {

                // Set ready state
                cacheMap.setCached(key, false);

                // Set status
                cacheMap.setStatus(key, CacheItem.Status.READY);
            }

            // True means the delete was either finished synchronously or handed to FileDeleteTask.
            return true;
        }

        // No current map, or a null or empty key.
        return false;
    }

    /**
     * Returns true when the item is cached.
     *
     * @return true if the item is locally cached.
     */
    public final boolean isItemCached(String key) {

        // Check cache
        if (cacheMap != null)
            return cacheMap.isCached(key);

        // No current map, so nothing is cached.
        return false;
    }

    /**
     * Retrieve item
     *
     * @return The cache item for the key, or an empty item if there is no cache.
     */
    public final CacheItem getItem(String key) {

        // Defers to the map for keys it does not hold.
        if (cacheMap != null)
            return cacheMap.getItem(key);

        // A placeholder item instead of null when no map exists.
        return CacheItem.empty();
    }

    /**
     * Returns true when the cache contains an item with the given key.
     *
     * @param key The key of the item to look for
     * @return true if the item exists, false otherwise
     */
    public final boolean containsItem(String key) {

        // Check cache
        if (cacheMap != null)
            return cacheMap.contains(key);

        // No current map, so no keys exist.
        return false;
    }

    /**
     * Get the path to the item given the key
     *
     * @param key Key to item to retrieve
     */
    public final String getItemPath(String key) {

        // Stays empty when no map exists.
        String path = "";

        // Check cache
        if (cacheMap != null)
            path = cacheMap.getPath(key);

        // With a map, this is whatever the map stores, which may itself be empty.
        return path;
    }

    // Operations
    /**
     * Download the item, unless it is already cached and overwrite is false.
     *
     * @param overwrite whether a cached file should be downloaded again
     * @param autoplay  whether to play after download
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // Check active downloads
        if (isActiveDownload(key)) {

            // File is already being downloaded
            return true;
        }

        // If we don't have a cache to deal with, fail
        if (cacheMap != null) {

            // Check for valid key
            if (key != null && key.length() > 0) {

                // With overwrite set, the cached check is skipped and the item is always requested
                // again.
                if (!overwrite) {

                    // See if we have it already
                    if (cacheMap.isCached(key)) {

                        // Get path
                        String path = cacheMap.getPath(key);

                        // See if file exist
                        File file = new File(path);
                        // The cached flag alone is not enough. If the file has gone from disk,
                        // execution falls through and the item is downloaded again.
                        if (file.exists()) {

                            // Set ready state
                            cacheMap.setStatus(key, CacheItem.Status.READY);

                            // Already in cache, broadcast
                            Intent intent = new Intent();
                            // Listeners receive the same key and path extras as DOWNLOADED, so
                            // they can play the existing file.
                            intent.setAction("com.jalvelix.yullmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.jalvelix.yullmp3.extra.FROM_URI", key);
                            intent.putExtra("com.jalvelix.yullmp3.extra.TO_PATH", path);

                            // Broadcast event
                            broadcastManager.sendBroadcast(intent);

                            // We're done
                            return true;
                        }
                    }
                }

                // Check storage is available
                if (!StorageCheck.isAvailable()) {

                    // Storage unavailable: the item's status and path are left as they were.
                    return false;
                }

                // Initialize file status
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);

                // If the audio file directory doesn't exist, create it
                File path = new File(cacheMap.getDirectory());
                // Creates missing parent directories. The result is not needed, since mkdirs
                // returns false both on failure and when the directory already exists.
                path.mkdirs();

                // Get path for the download
                String temp = cacheMap.generatePath(key);

                // Set local path
                cacheMap.setPath(key, temp);

                // Intent to start download service
                Intent downloadIntent = new Intent(this, FileDownloader.class);

                // Add parameters
                downloadIntent.putExtra("com.jalvelix.yullmp3.extra.FROM_URI", key);
                // Read back from the map, so the downloader writes exactly where the map expects
                // the item to be.
                downloadIntent.putExtra("com.jalvelix.yullmp3.extra.TO_PATH", cacheMap.getPath(key));
                downloadIntent.putExtra("com.jalvelix.yullmp3.extra.ACCEPT_HEADER", "audio/*");
                // AUTOPLAY and AUTOPLAY_INTENT travel with the download. The downloader and
                // updater receivers read them from their broadcasts before sending the
                // PendingIntent.
                downloadIntent.putExtra("com.jalvelix.yullmp3.extra.AUTOPLAY", autoplay);
                // Compared with currentFileName when the download broadcasts return, to decide
                // whether the item belongs to the current cache.
                downloadIntent.putExtra("com.jalvelix.yullmp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.jalvelix.yullmp3.extra.TIMESTAMP", System.currentTimeMillis());

                // Add autoplay intent if there is one
                if (autoplayIntent != null) {

                    // Added only when present; receivers treat a missing extra as nothing to play.
                    downloadIntent.putExtra("com.jalvelix.yullmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // Never overwrite an existing file
                downloadIntent.putExtra("com.jalvelix.yullmp3.extra.OVERWRITE", false);

                // Create unacceptable MIME type array
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");

                // Send unacceptable MIME types
                downloadIntent.putStringArrayListExtra("com.jalvelix.yullmp3.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptable);

                // Create a Notification
                Notification notification = getNotificationBuilder().setContentText("").build();

                // Increment number of active downloads
                ++activeDownloadCount;

                // Start service in foreground with notification
                startForeground(R.id.audio_download_notification, notification);

                // Start download
                startService(downloadIntent);

                // Add to active downloads container
                addActiveDownload(key);

                // True only means the download was requested. Its outcome arrives later through
                // FileDownloader broadcasts.
                return true;
            }
        }

        // No current map, or a null or empty key.
        return false;
    }

    /**
     * Downloads the item if it is not cached, without autoplay.
     *
     * @return true if the item is already cached or download has been requested, false on any problem.
     */
    public final boolean downloadSimple(String key) {

        // Never overwrites an existing cached file and never autoplays.
        return download(key, false, false, null);
    }


    // ================================================================================================================
    // ================ Methods related to activeDownloads, activeDownloadCount, notificationBuilder ================
    // ================================================================================================================

    /**
     * Used to keep a list of active downloads. If this set is null or empty, no active downloads.
     *
     * @param key Key for item being downloaded.
     */
    private void addActiveDownload(String key) {

        // Verify container has been initialized
        if (activeDownloads == null)
            activeDownloads = new ArraySet<>();

        // Add to active downloads
        activeDownloads.add(key);
    }

    /**
     * Test whether key is in active downloads
     *
     * @param key Key to test
     */
    final boolean isActiveDownload(String key) {

        // A null key or no tracked downloads simply reports false.
        return (activeDownloads != null) && (key != null) && activeDownloads.contains(key);
    }

    /**
     * Method which retrieves or sets the notification builder for this service
     *
     * @return NotificationCompat.builder for service
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        // Allocate a build if none exists
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        // One builder is reused for every notification. setContentText and setProgress change it
        // in place, so a later build keeps the last progress values unless they are set again.
        return notificationBuilder;
    }

    // ================================================================================================================
    // ================ Methods related to cache loading and saving ==================================================
    // ================================================================================================================

    /**
     * Makes the cache map registered for the name the current one.
     * If none is registered, creates a new cache map and starts the loader for the file name.
     * If merge is set, the previous cache is merged into a registered map.
     */
    final void loadCache(String name, boolean merge) {

        // Retrieve to see if we have this cache loaded
        AudioCacheMap map = getCacheMap(name);
        // With no registered map, an empty map becomes current and is registered before the file
        // is read. A LOADED broadcast for this name then takes the else branch, finding this same
        // map. loadFile is skipped if this name is already being loaded.
        if (map == null) {

            // Create a new AudioCache for the name
            cacheMap = new AudioCacheMap(mapListener);

            // Set map status listener
            cacheMap.statusListener = statusCallback;

            // Add reference to current cache map
            registerCacheMap(name, cacheMap);

            // Load file
            loadFile(name);

        } else {

            // Set map listener
            map.mapListener = mapListener;

            // Set map status listener
            map.statusListener = statusCallback;

            // Merge the old cache into the new one
            if (merge && cacheMap != null && map != cacheMap) {
                // The merge runs from the previously current map into the registered one, and only
                // when they are different objects. The previous map's items therefore end up in
                // the map that becomes current below.
                map.merge(cacheMap);
            }

            // Set reference to current cache map
            cacheMap = map;
        }

        // Set in both branches, after the map has been chosen. The downloader receiver compares
        // incoming AUDIO_CACHE_FILENAME values against this name.
        currentFileName = name;
    }

    /**
     * Register a mapping of a file name to a cache map; a null map removes the mapping.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {

        // Check name
        if (filename != null && filename.length() > 0) {

            // Initialize maps
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            // Add to map to our list
            if (map != null)
                cacheMaps.put(filename, map);
            else
                cacheMaps.remove(filename);
        }
    }

    /**
     * Returns the cache map registered for the given name, or null if none is found.
     */
    public static AudioCacheMap getCacheMap(String filename) {

        // Check and return for filename
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);

        // No registry yet, or a null or empty name.
        return null;
    }

    /**
     * Returns true when the file name has been marked as not found
     */
    static boolean isNotFound(Context context, String fileName) {

        // Check file name
        if (fileName.length() > 0) {

            // Access preferences
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            // If preferences are available
            if (sharedPref != null) {

                // Return results
                return sharedPref.getBoolean("notfound_" + fileName, false);
            }
        }

        // No name, or no flag stored under "notfound_" plus the name, so a file named "main" uses
        // the key "notfound_main".
        return false;
    }

    /**
     * Sets the "not found" flag in preferences
     */
    private static void markNotFound(Context context, String fileName) {

        // Check file name
        if (fileName != null && fileName.length() > 0) {

            // Access preferences
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            // If preferences are available
            if (sharedPref != null) {

                // Access the preferences file editor
                SharedPreferences.Editor editor = sharedPref.edit();
                // apply() writes to disk asynchronously; the in-memory preferences reflect the
                // flag at once.
                if (editor != null) {

                    // Save the setting
                    editor.putBoolean("notfound_" + fileName, true);

                    // Commit the entry
                    editor.apply();
                }
            }
        }
    }

    // Saves under currentFileName. Nothing starts if that name is empty or a save for it is
    // already running.
    private void saveIfChanged() {

        // Save only if the cache changed since the last save
        if (hasChangedSinceSave()) {

            // Start cache save
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Saves the current cache under the given file name.
     */
    final void startSave(String filename) {

        // Start saver to save cache
        startSaver(filename, cacheMap);
    }

    /**
     * Starts the saver to asynchronously save the cache to storage.
     *
     * @param filename  The file name being saved.  Used to prevent multiple saves for one file from running
     *                  simultaneously.
     * @param cacheMap The cache map to save to disk.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {

        // Check file name
        if (filename != null && filename.length() > 0 && cacheMap != null) {

            // Only one saver runs per file name. savingFileName is cleared only by a SAVED,
            // CANCELLED or ERROR broadcast carrying the same name. Starting a save for a different
            // name replaces it, so the saver receiver then ignores completions for the earlier
            // name.
            if (!filename.equals(savingFileName)) {

                // Create intent
                Intent intent = new Intent(this, AudioCacheSaver.class);

                // Add current map to map of maps
                AudioCacheService.registerCacheMap(filename, cacheMap);

                // Add file name
                intent.putExtra("com.jalvelix.yullmp3.extra.FILENAME", filename);

                // Update status
                savingFileName = filename;

                // Start service to save file
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Begins cache file load for AudioCache.
     */
    final void loadFile(String filename) {

        // Check file name
        if (filename != null && filename.length() > 0) {

            /*
             * Avoid loading if we are already loading this file.
             */
            if (!filename.equals(loadingFileName)) {

                // Create intent for loader service
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

                // Set file name
                loaderIntent.putExtra("com.jalvelix.yullmp3.extra.FILENAME", filename);

                // Remember the file being loaded
                loadingFileName = filename;

                // Start loader service
                startService(loaderIntent);

                // Clear pending file name if it is the one being loaded
                if (filename.equals(pendingFileName))
                    pendingFileName = "";
            }
        }
    }

    // Folds the in-memory cache into the map registered for another file name and makes that map
    // current under currentFileName. It then deletes the other file, marks its name as not found
    // and drops its registry entry. Returns false, changing nothing, for an empty name, the
    // current name, or a name with no registered map.
    private boolean mergeAndDelete(String filename) {

        // Check file name
        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {

            // Only names already registered, for example by registerCacheMap after a load, can be
            // merged.
            AudioCacheMap map = getCacheMap(filename);
            // Without a registered map nothing is merged, deleted or marked.
            if (map != null) {

                // Set map listener
                map.mapListener = mapListener;

                // Set map status listener
                map.statusListener = statusCallback;

                // Merge active cache map into retrieved map
                if (map != cacheMap && cacheMap != null) {
                    // Items from the in-memory cache are added into the map loaded for the
                    // other name.
                    map.merge(cacheMap);
                }

                // Set reference to one merged cache map
                cacheMap = map;

                // Restore association between current cache name and cache map
                AudioCacheService.registerCacheMap(currentFileName, cacheMap);

                // Retrieve file associated with the name
                File file = getFileStreamPath(filename);

                // Get file path - we are going to delete this later
                String path = file.getAbsolutePath();

                // If file exists
                if (file.exists()) {

                    // Delete the old file
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                        // Nothing to do once the old file is deleted
                        @Override
                        public void onComplete(boolean result) {}

                    }).execute(path);  // Delete old file
                }

                // Mark merged filename as not found
                AudioCacheService.markNotFound(this, filename);

                // The merged name is no longer mapped
                cacheMaps.remove(filename);

                // True means the merge happened; the old file's deletion may still be running.
                return true;
            }
        }

        // Empty name, the current name, or no registered map.
        return false;
    }


    /* Sets the progress of the download with the given key */
    public final void setItemProgress(String key, int progress) {

        // Check cache
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    /* Sets whether the given item is cached */
    public final void setItemFlag(String key, boolean value) {

        // Check cache
        if (cacheMap != null)
            cacheMap.setCached(key, value);
    }

    // Goes through the map, so a change reaches statusCallback and updates lastChangeTime.
    public final void setItemStatus(String key, CacheItem.Status status) {

        // Check cache
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }


    // ================================================================================================================
    // ======================= B R O A D C A S T ==== M E S S A G I N G ==============================================
    // ================================================================================================================

    /**
     * Broadcast local Intent
     */
    final void broadcastDownloaded(String key, String path) {

        // Create intent
        Intent intent = new Intent();
        // Sent for downloads of both current and non-current caches, the latter once the updater
        // has finished.
        intent.setAction("com.jalvelix.yullmp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvelix.yullmp3.extra.FROM_URI", key);
        intent.putExtra("com.jalvelix.yullmp3.extra.TO_PATH", path);
        // Broadcast event
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast local Intent
     */
    final void broadcastError() {

        // Create intent
        Intent intent = new Intent();
        intent.setAction("com.jalvelix.yullmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE marks an error that is not tied to one item.
        intent.putExtra("com.jalvelix.yullmp3.extra.FILE", "");

        // Broadcast event
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Broadcast local Intent
     */
    final void broadcastDeleted(String key, String path) {

        // Create intent
        Intent intent = new Intent();
        // Sent only after a successful file deletion, never when the file was already missing.
        intent.setAction("com.jalvelix.yullmp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvelix.yullmp3.extra.FROM_URI", key);
        intent.putExtra("com.jalvelix.yullmp3.extra.TO_PATH", path);

        // Broadcast event
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast local Intent
     */
    final void broadcastErrorMessage(String key, String message) {

        // Create intent
        Intent intent = new Intent();
        intent.setAction("com.jalvelix.yullmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The readable reason goes under ERROR_MESSAGE and the item key under FILE.
        intent.putExtra("com.jalvelix.yullmp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.jalvelix.yullmp3.extra.FILE", key);

        // Broadcast event
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast local Intent
     */
    final void broadcastLoaded(String filename) {

        // Create intent
        Intent intent = new Intent();
        // FILENAME lets listeners tell which cache file finished loading or merging.
        intent.setAction("com.jalvelix.yullmp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Put file name
        intent.putExtra("com.jalvelix.yullmp3.extra.FILENAME", filename);

        // Broadcast event
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast local Intent
     */
    final void broadcastCancelled(String filename) {

        // Create intent
        Intent intent = new Intent();
        // Used for both cancelled loads and cancelled saves.
        intent.setAction("com.jalvelix.yullmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Put file name
        intent.putExtra("com.jalvelix.yullmp3.extra.FILENAME", filename);

        // Broadcast event
        broadcastManager.sendBroadcast(intent);
    }

    // ================================================================================================================
    // ======================= B R O A D C A S T ==== R E C E I V E R S ===============================================
    // ================================================================================================================

    /**
     * Broadcast Receiver that listens for AudioCacheUpdater broadcasts
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        // ============================================================================================================
        // * Broadcast Receiver
        // ============================================================================================================

        // Called when events are sent to the receiver through which this receiver is registered
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get action
            String action = intent.getAction();

            // ========================================================================================================
            // Database updated
            // ========================================================================================================
            if ("com.jalvelix.yullmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                // Retrieve key
                String key = intent.getStringExtra("com.jalvelix.yullmp3.extra.KEY");
                // A SAVED with no key is ignored entirely: no autoplay, no bookkeeping and no
                // broadcast.
                if (key != null && key.length() > 0) {

                    // Get file downloaded to
                    String path = intent.getStringExtra("com.jalvelix.yullmp3.extra.PATH");

                    // Get autoplay flag
                    boolean autoplay = intent.getBooleanExtra("com.jalvelix.yullmp3.extra.AUTOPLAY", false);

                    // Launch AutoPlay intent if set and autoplay flag set
                    if (autoplay) {

                        // Retrieve AutoPlay intent
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalvelix.yullmp3.extra.AUTOPLAY_INTENT");

                        // Send AutoPlay intent
                        if (autoplayIntent != null) {

                            // PendingIntent.send throws CanceledException when the creator has
                            // cancelled it. That only skips playback; the download bookkeeping
                            // below still runs.
                            try {

                                // Fired here because downloads for a non-current cache reach the
                                // player only after the updater has recorded them.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // Intent was cancelled, nothing to play
                            }
                        }
                    }

                    // If we have an active download with the given key
                    if (isActiveDownload(key)) {

                        // Remove active download
                        if (activeDownloads != null) {

                            // Remove key
                            activeDownloads.remove(key);

                            // Check if empty
                            if (activeDownloads.isEmpty())

                                // Clear if so
                                activeDownloads = null;
                        }

                        // Broadcast
                        broadcastDownloaded(key, path);

                        // Decrement active download count
                        --activeDownloadCount;

                        // We can stop if there are no more active downloads
                        if (activeDownloadCount <= 0) {

                            // Reset active download count
                            activeDownloadCount = 0;

                            // Save if data changed
                            saveIfChanged();

                            // Stop Service Foreground
                            stopForeground(true);
                        }
                    }

                    // Untracked download, done
                    else {

                        // Broadcast
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // ========================================================================================================
            // Database update cancelled
            // ========================================================================================================
            else if ("com.jalvelix.yullmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // Retrieve key
                String key = intent.getStringExtra("com.jalvelix.yullmp3.extra.KEY");
                // Keys not tracked as active are ignored, so the count only drops for downloads
                // this service started.
                if (key != null && key.length() > 0) {

                    // If we have an active download with the given key
                    if (isActiveDownload(key)) {

                        // Remove active download
                        if (activeDownloads != null) {

                            // Remove key
                            activeDownloads.remove(key);

                            // Check if empty
                            if (activeDownloads.isEmpty())

                                // Clear if so
                                activeDownloads = null;
                        }

                        // Decrement active download count
                        --activeDownloadCount;

                        // We can stop if there are no more active downloads
                        if (activeDownloadCount <= 0) {

                            // Reset active download count
                            activeDownloadCount = 0;

                            // Save if data changed
                            saveIfChanged();

                            // Stop Service Foreground
                            stopForeground(true);
                        }
                    }

                }
            }

            // ========================================================================================================
            // Database error
            // ========================================================================================================
            else if ("com.jalvelix.yullmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                // Retrieve key
                String key = intent.getStringExtra("com.jalvelix.yullmp3.extra.KEY");

                // Verify key
                if (key != null && key.length() > 0) {

                    // If we have an active download with the given key
                    if (isActiveDownload(key)) {

                        // Remove active download
                        if (activeDownloads != null) {

                            // Remove key
                            activeDownloads.remove(key);

                            // Check if empty
                            if (activeDownloads.isEmpty())

                                // Clear if so
                                activeDownloads = null;
                        }

                        // Decrement active download count
                        --activeDownloadCount;

                        // We can stop if there are no more active downloads
                        if (activeDownloadCount <= 0) {

                            // Reset active download count
                            activeDownloadCount = 0;

                            // Save if data changed
                            saveIfChanged();

                            // Stop Service Foreground
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast Receiver that listens for FileDownloader broadcasts
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        // ============================================================================================================
        // * Broadcast Receiver
        // ============================================================================================================

        // Called when events are sent to the receiver through which this receiver is registered
        @Override
        public void onReceive(Context context, Intent intent) {

            // Retrieve action and the cache file name the download belongs to
            String action = intent.getAction();
            // This is the currentFileName value put on the request in download(), echoed back by
            // the downloader, so it reflects the cache that was current when the download started.
            String filename = intent.getStringExtra("com.jalvelix.yullmp3.extra.AUDIO_CACHE_FILENAME");
            // A download counts as current only when the cache file name recorded in download()
            // still equals currentFileName. If the current cache was switched after the request,
            // or the extra is absent, this is false. In that case DOWNLOADED hands the item to the
            // updater instead of relying on the in-memory map.
            boolean current = filename != null && filename.equals(currentFileName);

            // ========================================================================================================
            // Downloading
            // ========================================================================================================
            if ("com.jalvelix.yullmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // Retrieve key
                String key = intent.getStringExtra("com.jalvelix.yullmp3.extra.FROM_URI");

                // See if we care about this download
                if (key != null && key.length() > 0 && (current || cacheMap.contains(key))) {

                    // Retrieve destination
                    String path = intent.getStringExtra("com.jalvelix.yullmp3.extra.TO_PATH");

                    // Set in cache state
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);

                    // Add to active downloads
                    addActiveDownload(key);

                    // Broadcast received
                    Intent i = new Intent();
                    // Sent only for downloads of the current cache or for keys already in it.
                    i.setAction("com.jalvelix.yullmp3.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.jalvelix.yullmp3.extra.FROM_URI", key);   // Original URI

                    // File URI is needed
                    i.putExtra("com.jalvelix.yullmp3.extra.TO_PATH", path);

                    // Broadcast event
                    broadcastManager.sendBroadcast(i);
                }
            }

            // ========================================================================================================
            // Downloaded
            // ========================================================================================================
            if ("com.jalvelix.yullmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // Retrieve key
                String key = intent.getStringExtra("com.jalvelix.yullmp3.extra.FROM_URI");

                // See if we care about this download - shall we?
                if (key != null && key.length() > 0) {

                    // If for our active cache
                    if (current || cacheMap.contains(key)) {

                        // Retrieve destination
                        String path = intent.getStringExtra("com.jalvelix.yullmp3.extra.TO_PATH");

                        // Set in cache state, and exists
                        cacheMap.setCached(key, true);
                        // Set after the cached flag, so a listener reacting to DOWNLOADED already
                        // sees the item as cached.
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        // Get autoplay flag
                        boolean autoplay = intent.getBooleanExtra("com.jalvelix.yullmp3.extra.AUTOPLAY", false);

                        // Launch AutoPlay intent if set and autoplay flag set
                        if (autoplay) {

                            // Retrieve AutoPlay intent
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalvelix.yullmp3.extra.AUTOPLAY_INTENT");

                            // Send AutoPlay intent
                            if (autoplayIntent != null) {

                                // A cancelled PendingIntent only skips playback; the status and
                                // count updates still run.
                                try {

                                    // Sent after the item has been marked cached and DOWNLOADED.
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // Intent was cancelled, nothing to play
                                }
                            }
                        }

                        // Either for the current cache, or an active download of this service
                        boolean requested = current || isActiveDownload(key);

                        // Remove active download
                        if (activeDownloads != null) {

                            // The key is removed whether or not this download was counted as
                            // requested.
                            activeDownloads.remove(key);

                            // Clear if empty
                            if (activeDownloads.isEmpty())
                                activeDownloads = null;
                        }

                        // Broadcast
                        broadcastDownloaded(key, path);

                        // Decrement active download count
                        if (requested) {
                            // Decrement active download count
                            --activeDownloadCount;

                            // We can stop if there are no more active downloads
                            if (activeDownloadCount <= 0) {

                                // Reset active download count
                                activeDownloadCount = 0;

                                // Save if data changed
                                saveIfChanged();

                                // Stop Service Foreground
                                stopForeground(true);
                            }
                        }
                    }

                    // Start updater to move the item to the correct cache
                    if (!current) {

                        // Retrieve destination
                        String path = intent.getStringExtra("com.jalvelix.yullmp3.extra.TO_PATH");

                        // Start audio cache updater for this file
                        startUpdater(filename, key, path, intent);
                    }
                }
            }

            // ========================================================================================================
            // Progress
            // ========================================================================================================
            if ("com.jalvelix.yullmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // Retrieve key
                String key = intent.getStringExtra("com.jalvelix.yullmp3.extra.FROM_URI");

                // See if we care about this download - shall we?
                if (key != null && key.length() > 0 && (current || cacheMap.contains(key))) {

                    // Get transfer progress
                    long bytes = intent.getLongExtra("com.jalvelix.yullmp3.extra.PROGRESS_BYTES", 0);
                    // setProgress takes ints, so both values are narrowed. Sizes up to
                    // 2,147,483,647 bytes pass unchanged. A missing TOTAL_BYTES gives 0, and
                    // setProgress(0, 0, false) shows no progress bar.
                    long total = intent.getLongExtra("com.jalvelix.yullmp3.extra.TOTAL_BYTES", 0);
                    String name;

                    // Get file name
                    String path = intent.getStringExtra("com.jalvelix.yullmp3.extra.TO_PATH");
                    // Only the last path segment is shown in the notification, for example "b.mp3"
                    // for "/data/a/b.mp3".
                    if (path != null)
                        name = getFileName(path);
                    else
                        name = "";

                    // Update progress notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) total, (int) bytes, false)
                            .build();

                    // Display progress
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // ========================================================================================================
            // Cancelled
            // ========================================================================================================
            if ("com.jalvelix.yullmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // Retrieve key
                String key = intent.getStringExtra("com.jalvelix.yullmp3.extra.FROM_URI");

                // See if we care about this one
                if (key != null && key.length() > 0 && (current || cacheMap.contains(key))) {

                    // Set status
                    cacheMap.setStatus(key, CacheItem.Status.CANCELLED);

                    // Only update if the cache is current or the download is active
                    if (current || isActiveDownload(key)) {

                        // Remove active download
                        if (activeDownloads != null) {

                            // Remove key
                            activeDownloads.remove(key);

                            // Check if empty
                            if (activeDownloads.isEmpty())

                                // Clear if so
                                activeDownloads = null;
                        }

                        // Decrement active download count
                        --activeDownloadCount;

                        // We can stop if there are no more active downloads
                        if (activeDownloadCount <= 0) {

                            // Reset active download count
                            activeDownloadCount = 0;

                            // Save if data changed
                            saveIfChanged();

                            // Stop Service Foreground
                            stopForeground(true);
                        }
                    }
                }
            }

            // ========================================================================================================
            // Error
            // ========================================================================================================
            if ("com.jalvelix.yullmp3.FileDownloader.broadcast.ERROR".equals(action)) {

                // Retrieve key
                String key = intent.getStringExtra("com.jalvelix.yullmp3.extra.FROM_URI");

                // See if we care about this one
                if (key != null && key.length() > 0 && (current || cacheMap.contains(key))) {

                    // Set status
                    cacheMap.setStatus(key, CacheItem.Status.ERROR);

                    // Get reason string
                    String reason = intent.getStringExtra("com.jalvelix.yullmp3.extra.ERROR_MESSAGE");

                    // If not blank
                    if (reason != null && reason.length() > 0) {

                        // Broadcast the key under FILE and the reason under ERROR_MESSAGE
                        broadcastErrorMessage(key, reason);
                    }

                    // Error - broadcast
                    else {

                        // Broadcast
                        broadcastError();
                    }

                    // Only update if the cache is current or the download is active
                    if (current || isActiveDownload(key)) {

                        // Remove active download
                        if (activeDownloads != null) {

                            // Remove key
                            activeDownloads.remove(key);

                            // Check if empty
                            if (activeDownloads.isEmpty())

                                // Clear if so
                                activeDownloads = null;
                        }

                        // Decrement active download count
                        --activeDownloadCount;

                        // We can stop if there are no more active downloads
                        if (activeDownloadCount <= 0) {

                            // Reset active download count
                            activeDownloadCount = 0;

                            // Save if data changed
                            saveIfChanged();

                            // Stop Service Foreground
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast Receiver that listens for AudioCacheLoader broadcasts
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        // ============================================================================================================
        // * Broadcast Receiver
        // ============================================================================================================

        // Called when events are sent to the receiver through which this receiver is registered
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get action
            String action = intent.getAction();

            /**
             * Loaded
             */
            if ("com.jalvelix.yullmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                // Retrieve file name
                String filename = intent.getStringExtra("com.jalvelix.yullmp3.extra.FILENAME");

                // Verify file name
                if (filename != null && filename.length() > 0) {

                    // Merge and delete flag set?
                    if (intent.getBooleanExtra("com.jalvelix.yullmp3.extra.MERGE_AND_DELETE", false)) {

                        // If successful, send loaded intent
                        if (mergeAndDelete(filename)) {

                            // Update last change time
                            lastChangeTime = System.currentTimeMillis();

                            // Broadcast loaded
                            broadcastLoaded(filename);
                        }
                    }

                    // If current, or the file a LOAD_CACHE asked for, which becomes current unmerged
                    else if (filename.equals(currentFileName) || filename.equals(loadingFileName)) {

                        // Process cache
                        loadCache(filename, filename.equals(currentFileName));

                        // Free pending file name if matched
                        if (filename.equals(pendingFileName))
                            pendingFileName = "";

                        // Update last change time
                        lastChangeTime = System.currentTimeMillis();

                        // Broadcast loaded
                        broadcastLoaded(filename);

                        // Update status
                        loadingFileName = "";
                    }
                }
            }

            /**
             * Cancelled
             */
            else if ("com.jalvelix.yullmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                // Retrieve file name
                String filename = intent.getStringExtra("com.jalvelix.yullmp3.extra.FILENAME");
                // Only the load being tracked is reported. Cancellations for other names, or with
                // no name, are ignored.
                if (filename != null && filename.equals(loadingFileName)) {

                    // Broadcast cancelled
                    broadcastCancelled(filename);

                    // Update status
                    loadingFileName = "";
                }
            }

            /**
             * File not found
             */
            else if ("com.jalvelix.yullmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                // Retrieve file name
                String filename = intent.getStringExtra("com.jalvelix.yullmp3.extra.FILENAME");

                // Merge and delete flag set?
                if (intent.getBooleanExtra("com.jalvelix.yullmp3.extra.MERGE_AND_DELETE", false)) {

                    // Mark file name not found
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }

                // Verify file name
                else if (filename != null && filename.equals(loadingFileName)) {

                    // Broadcast
                    broadcastError();

                    // Update status
                    loadingFileName = "";
                }
            }

            /**
             * Error
             */
            else if ("com.jalvelix.yullmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                // Retrieve file name
                String filename = intent.getStringExtra("com.jalvelix.yullmp3.extra.FILENAME");

                // Not merging file?
                if (!intent.getBooleanExtra("com.jalvelix.yullmp3.extra.MERGE_AND_DELETE", false)) {

                    // Verify file name
                    if (filename != null && filename.equals(loadingFileName)) {

                        // Broadcast error
                        broadcastError();

                        // Update status
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast Receiver that listens for AudioCacheSaver broadcasts
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        // ============================================================================================================
        // * Broadcast Receiver
        // ============================================================================================================

        // Called when events are sent to the receiver through which this receiver is registered
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get action
            String action = intent.getAction();

            /**
             * Saved
             */
            if ("com.jalvelix.yullmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                // Retrieve file name
                String filename = intent.getStringExtra("com.jalvelix.yullmp3.extra.FILENAME");

                // A completion for any name other than the one being saved is ignored.
                // lastSaveTime is taken when this broadcast arrives, not when the save started.
                if (filename != null && filename.equals(savingFileName)) {

                    // Update last save time
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast saved
                    Intent i = new Intent();
                    // Listeners receive the file name that was saved; stale or mismatched saves
                    // never get here.
                    i.setAction("com.jalvelix.yullmp3.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    // Add file name
                    i.putExtra("com.jalvelix.yullmp3.extra.FILENAME", filename);

                    // Broadcast event
                    broadcastManager.sendBroadcast(i);

                    // Update status
                    savingFileName = "";

                    // Load pending file
                    if (pendingFileName != null && pendingFileName.length() > 0) {

                        // Load pending file
                        loadFile(pendingFileName);

                        // loadFile already clears pendingFileName when it starts that load. This
                        // also clears it when loadFile skipped the name because it was already
                        // loading.
                        pendingFileName = "";
                    }
                }
            }

            /**
             * Cancelled
             */
            else if ("com.jalvelix.yullmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                // Only the save currently being tracked is reported.
                String filename = intent.getStringExtra("com.jalvelix.yullmp3.extra.FILENAME");

                // A cancel for another name leaves the tracked save in place.
                if (filename != null && filename.equals(savingFileName)) {

                    // Broadcast cancelled
                    broadcastCancelled(filename);

                    // Forget file name
                    savingFileName = "";

                    // Load pending file name
                    if (pendingFileName != null && pendingFileName.length() > 0) {

                        // Load pending file name
                        loadFile(pendingFileName);

                        // Cleared even if loadFile skipped the name because the same file was
                        // already loading.
                        pendingFileName = "";
                    }
                }
            }

            /**
             * Error
             */
            else if ("com.jalvelix.yullmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                // Retrieve file name
                String filename = intent.getStringExtra("com.jalvelix.yullmp3.extra.FILENAME");

                // Verify file name
                if (filename != null && filename.equals(savingFileName)) {

                    // Broadcast error
                    broadcastError();

                    // Forget file name
                    savingFileName = "";

                    // Load pending file name
                    if (pendingFileName != null && pendingFileName.length() > 0) {

                        // Load pending file
                        loadFile(pendingFileName);

                        // As on the other saver outcomes, the pending name is consumed whether or
                        // not a new load started.
                        pendingFileName = "";
                    }
                }
            }
        }
    }


    // ================================================================================================================
    // ======================= P R I V A T E == M E T H O D S =========================================================
    // ================================================================================================================

    /**
     * Starts an updater to move a key to the correct cache.
     *
     * @param from  The source filename
     * @param key   The key being moved
     * @param path  The path to the file moved
     * @param intent   The broadcast intent whose extras are passed on to the updater
     */
    private void startUpdater(String from, String key, String path, Intent intent) {

        // Check key/filenames
        if (from != null && !from.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {

            // Create intent to start cache updater
            Intent updaterIntent = new Intent("com.jalvelix.yullmp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

            // Add in the extras of the download intent
            if (intent != null)
                updaterIntent.putExtras(intent.getExtras());

            // Store copy information
            updaterIntent.putExtra("com.jalvelix.yullmp3.extra.AUDIO_CACHE_FILENAME", from);
            // These replace any KEY or PATH copied from the download broadcast.
            // AudioCacheUpdaterReceiver reads KEY and PATH from the updater's broadcasts.
            updaterIntent.putExtra("com.jalvelix.yullmp3.extra.KEY", key);
            // The file the updater records as downloaded for the other cache.
            updaterIntent.putExtra("com.jalvelix.yullmp3.extra.PATH", path);

            // On API 26 and above this requires AudioCacheUpdater to call startForeground shortly
            // after starting; on older versions it is a plain startService.
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Helper method which returns just the file name from a full path
     *
     * @param path Path to the file
     * @return Name only portion of file
     */
    private static String getFileName(String path) {

        // Check path
        if (path == null)
            return "";

        // Find start of file name
        int ndx = path.lastIndexOf('/');
        // Backslash is searched only when the path has no forward slash. "C:\x\y.mp3" gives
        // "y.mp3", while "a\b/c.mp3" gives "c.mp3".
        if (ndx < 0)
            ndx = path.lastIndexOf('\\');

        // With no separator the whole string is returned, so "song.mp3" stays "song.mp3". A
        // trailing separator yields an empty name.
        if (ndx >= 0)
            path = path.substring(ndx + 1);

        return path;
    }

    /**
     * The status listener set on the cache map
     * @see AudioCacheCallbacks.StatusListener#onStatusChanged(String, CacheItem.Status)
     */
    private AudioCacheCallbacks.StatusListener statusCallback = new AudioCacheCallbacks.StatusListener() {
        // Every status change on the current map passes through here. Stamping lastChangeTime is
        // what makes hasChangedSinceSave() true, so saveIfChanged() and SAVE_CACHE with
        // ONLY_IF_CHANGED depend on the map calling this listener. Field initializers run in
        // textual order, so this field is assigned after the cacheMap field's map is built; that
        // is why onCreate, loadCache and mergeAndDelete attach it to the map explicitly.
        public void onStatusChanged(String key, CacheItem.Status status) {

            // Update time of map change
            lastChangeTime = System.currentTimeMillis();

            // Broadcast status change intent

            // Create intent
            Intent intent = new Intent();
            intent.setAction("com.jalvelix.yullmp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.jalvelix.yullmp3.extra.STATUS", status.name());
            intent.putExtra("com.jalvelix.yullmp3.extra.FILE", key);

            // Broadcast status change
            broadcastManager.sendBroadcast(intent);

            // Pass through callback
            if (statusListener != null)

                // Pass item status change on
                statusListener.onStatusChanged(key, status);
        }
    };
}
