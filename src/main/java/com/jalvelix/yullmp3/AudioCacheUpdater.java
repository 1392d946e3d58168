package com.jalvelix.yullmp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A foreground Service that records a finished download in a cache that is not the current one.
 * AudioCacheService starts it with the action SET_DOWNLOADED and the extras AUDIO_CACHE_FILENAME, KEY and PATH.  The
 * item is marked cached at PATH with status DOWNLOADED in the map registered under the file name, or else in the map
 * read from that file, and the file is saved.  The result is broadcast as SAVED, ERROR or CANCELLED under
 * com.jalvelix.yullmp3.AudioCacheUpdater.broadcast, with KEY.
 */
@SuppressWarnings("deprecation")
public class AudioCacheUpdater extends IntentService {

    /* Set when the service is stopped */
    private volatile boolean cancelled;

    /**
     * Names the worker thread.
     */
    public AudioCacheUpdater() {

        // Name the worker thread
        super("AudioCacheUpdater");
    }

    /**
     * Service lifecycle listener
     */
    @Override
    public void onCreate() {

        // Call parent lifecycle handler
        super.onCreate();

        // A service started with startForegroundService must enter the foreground
        AudioCacheSaver.startInForeground(this);
    }

    /**
     * Records the download named by the intent on the worker thread.
     *
     * @param intent The intent the updater was started with.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Only SET_DOWNLOADED is handled
        if (intent == null || !"com.jalvelix.yullmp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        // Retrieve cache file name, key and path
        String filename = intent.getStringExtra("com.jalvelix.yullmp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.jalvelix.yullmp3.extra.KEY");
        String path = intent.getStringExtra("com.jalvelix.yullmp3.extra.PATH");

        // Create the broadcast; the action is completed below
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalvelix.yullmp3.extra.KEY", key);
        String result;

        // A stopped updater changes nothing
        if (cancelled) {
            result = "CANCELLED";
        } else if (filename == null || filename.length() == 0 || key == null || key.length() == 0) {
            result = "ERROR";
        } else {
            try {

                // The registered map, else the one in the file, else a new one
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }

                // Record the download
                map.setPath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);

                // Save the cache file
                map.save(this, filename);
                result = "SAVED";

                // Pass on what playing the item needs
                broadcast.putExtra("com.jalvelix.yullmp3.extra.PATH", path);
                broadcast.putExtra("com.jalvelix.yullmp3.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.jalvelix.yullmp3.extra.AUTOPLAY", false));
                Parcelable autoplayIntent = intent.getParcelableExtra("com.jalvelix.yullmp3.extra.AUTOPLAY_INTENT");
                if (autoplayIntent != null)
                    broadcast.putExtra("com.jalvelix.yullmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        // Broadcast the outcome
        broadcast.setAction("com.jalvelix.yullmp3.AudioCacheUpdater.broadcast." + result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Service lifecycle listener
     */
    @Override
    public void onDestroy() {

        // An update not yet begun ends as cancelled
        cancelled = true;

        // Call parent lifecycle handler
        super.onDestroy();
    }
}
