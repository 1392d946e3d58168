package com.jalvelix.yullmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A Service that downloads one http(s) URI to a local file.
 * AudioCacheService starts it with the extras FROM_URI, TO_PATH, ACCEPT_HEADER, OVERWRITE and UNACCEPTABLE_MIME_TYPES,
 * plus extras that are only handed back.  Every broadcast, under com.jalvelix.yullmp3.FileDownloader.broadcast, carries
 * all the extras of the request: DOWNLOADING when it starts, PROGRESS as bytes arrive, then DOWNLOADED, ERROR (with
 * ERROR_MESSAGE) or CANCELLED.  A failed or cancelled download leaves no partial file.
 */
@SuppressWarnings("deprecation")
public class FileDownloader extends IntentService {

    /* Least time between two PROGRESS broadcasts, in milliseconds */
    private static final long PROGRESS_INTERVAL = 500;

    /* Set when the service is stopped */
    private volatile boolean cancelled;

    /**
     * Names the worker thread.
     */
    public FileDownloader() {

        // Name the worker thread
        super("FileDownloader");
    }

    /**
     * Downloads the URI named by the intent on the worker thread.
     *
     * @param request The intent the downloader was started with.
     */
    @Override
    protected void onHandleIntent(Intent request) {

        // Nothing to do without a request
        if (request == null)
            return;

        // Retrieve parameters
        String from = request.getStringExtra("com.jalvelix.yullmp3.extra.FROM_URI");
        String to = request.getStringExtra("com.jalvelix.yullmp3.extra.TO_PATH");

        // Download started
        broadcast(request, "DOWNLOADING", null);

        // An existing file is kept unless overwriting was asked for
        File file = new File(to != null ? to : "");
        if (file.exists() && !request.getBooleanExtra("com.jalvelix.yullmp3.extra.OVERWRITE", false)) {
            broadcastError(request, getString(R.string.download_error_file_exists, to));
            return;
        }

        // Download, deleting what was written unless the file is complete
        boolean writing = false;
        boolean complete = false;
        HttpURLConnection connection = null;
        try {

            // Connect with the Accept header
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.jalvelix.yullmp3.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            // Only a success status has a file to save
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                broadcastError(request, getString(R.string.download_error_http, code, from));
                return;
            }

            // Refuse unacceptable content, comparing the type without its parameters
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                    request.getStringArrayListExtra("com.jalvelix.yullmp3.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                type = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(type)) {
                    broadcastError(request, getString(R.string.download_error_mime_type, from, type));
                    return;
                }
            }

            // Copy the body to the file
            long total = connection.getContentLengthLong();
            long bytes = 0;
            long lastProgress = Long.MIN_VALUE;
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {

                    // Stop when the service is stopped
                    if (cancelled) {
                        broadcast(request, "CANCELLED", null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;

                    // Report progress now and then, not for every buffer
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        broadcastProgress(request, bytes, total);
                    }
                }
            }

            // The file is complete
            complete = true;
            broadcastProgress(request, bytes, bytes);
            broadcast(request, "DOWNLOADED", null);

        } catch (IOException | ClassCastException e) {

            // Connection failure, or a URI that is not http(s)
            broadcastError(request, getString(R.string.download_error_connection, from));
        } finally {

            // Release the connection
            if (connection != null)
                connection.disconnect();

            // No partial file is left
            if (writing && !complete)
                file.delete();
        }
    }

    /**
     * Service lifecycle listener
     */
    @Override
    public void onDestroy() {

        // A running download stops
        cancelled = true;

        // Call parent lifecycle handler
        super.onDestroy();
    }

    /* Broadcasts PROGRESS */
    private void broadcastProgress(Intent request, long bytes, long total) {

        // Create intent with the transfer progress
        Intent intent = new Intent();
        intent.putExtra("com.jalvelix.yullmp3.extra.PROGRESS_BYTES", bytes);
        intent.putExtra("com.jalvelix.yullmp3.extra.TOTAL_BYTES", total);

        // Broadcast event
        broadcast(request, "PROGRESS", intent);
    }

    /* Broadcasts ERROR with the message */
    private void broadcastError(Intent request, String message) {

        // Create intent with the message
        Intent intent = new Intent();
        intent.putExtra("com.jalvelix.yullmp3.extra.ERROR_MESSAGE", message);

        // Broadcast event
        broadcast(request, "ERROR", intent);
    }

    /**
     * Broadcasts an outcome with the extras of the request.
     *
     * @param request The intent the downloader was started with
     * @param outcome The last part of the action
     * @param extras  An intent holding more extras, or null
     */
    private void broadcast(Intent request, String outcome, Intent extras) {

        // Create intent
        Intent intent = new Intent("com.jalvelix.yullmp3.FileDownloader.broadcast." + outcome);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (extras != null)
            intent.putExtras(extras);

        // Broadcast event
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
