package com.jalvelix.yullmp3;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * A foreground Service that writes the AudioCacheMap registered under a file name to that private file.
 * AudioCacheService starts it with startForegroundService and the extra FILENAME.  The result is broadcast as SAVED,
 * ERROR or CANCELLED under com.jalvelix.yullmp3.AudioCacheSaver.broadcast, with FILENAME.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {

    /* Set when the service is stopped */
    private volatile boolean cancelled;

    /**
     * Names the worker thread.
     */
    public AudioCacheSaver() {

        // Name the worker thread
        super("AudioCacheSaver");
    }

    /**
     * Service lifecycle listener
     */
    @Override
    public void onCreate() {

        // Call parent lifecycle handler
        super.onCreate();

        // A service started with startForegroundService must enter the foreground
        startInForeground(this);
    }

    /**
     * Saves the map named by the intent on the worker thread.
     *
     * @param intent The intent the saver was started with.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Nothing to do without a request
        if (intent == null)
            return;

        // Retrieve file name and its map
        String filename = intent.getStringExtra("com.jalvelix.yullmp3.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);

        // The outcome, as the last part of the broadcast action
        String result;

        // Without a map there is nothing to save
        if (map == null) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {

                // Write the file
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        // Broadcast the outcome
        Intent broadcast = new Intent("com.jalvelix.yullmp3.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalvelix.yullmp3.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Service lifecycle listener
     */
    @Override
    public void onDestroy() {

        // A save not yet begun ends as cancelled
        cancelled = true;

        // Call parent lifecycle handler
        super.onDestroy();
    }

    /**
     * Puts a cache worker service in the foreground, with a notification on the audio cache channel.
     *
     * @param service The service started with startForegroundService
     */
    static void startInForeground(Service service) {

        // Build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);

        // Enter the foreground
        service.startForeground(R.id.audio_cache_notification, builder.build());
    }
}
