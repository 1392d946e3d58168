package com.jalvelix.yullmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A Service that reads a cache file into a new AudioCacheMap and registers that map under the file's name.
 * AudioCacheService starts it with the extra FILENAME.  The result is broadcast as LOADED, FILE_NOT_FOUND, ERROR or
 * CANCELLED under com.jalvelix.yullmp3.AudioCacheLoader.broadcast, with FILENAME and the request's MERGE_AND_DELETE
 * flag.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {

    /* Set when the service is stopped */
    private volatile boolean cancelled;

    /**
     * Names the worker thread.
     */
    public AudioCacheLoader() {

        // Name the worker thread
        super("AudioCacheLoader");
    }

    /**
     * Loads the file named by the intent on the worker thread.
     *
     * @param intent The intent the loader was started with.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Nothing to do without a request
        if (intent == null)
            return;

        // Retrieve file name and merge flag
        String filename = intent.getStringExtra("com.jalvelix.yullmp3.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.jalvelix.yullmp3.extra.MERGE_AND_DELETE", false);

        // The outcome, as the last part of the broadcast action
        String result;

        // A name marked as not found is not read
        if (filename == null || AudioCacheService.isNotFound(this, filename)) {
            result = "FILE_NOT_FOUND";
        } else {
            try {

                // Read the file
                AudioCacheMap map = AudioCacheMap.load(this, filename);

                // A stopped loader registers nothing
                if (cancelled) {
                    result = "CANCELLED";
                } else {

                    // Register the map under its file name
                    AudioCacheService.registerCacheMap(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {

                // No such file
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {

                // Unreadable file
                result = "ERROR";
            }
        }

        // Broadcast the outcome
        Intent broadcast = new Intent("com.jalvelix.yullmp3.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalvelix.yullmp3.extra.FILENAME", filename);
        broadcast.putExtra("com.jalvelix.yullmp3.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Service lifecycle listener
     */
    @Override
    public void onDestroy() {

        // A load still running ends as cancelled
        cancelled = true;

        // Call parent lifecycle handler
        super.onDestroy();
    }
}
