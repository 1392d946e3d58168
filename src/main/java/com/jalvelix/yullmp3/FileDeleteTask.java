package com.jalvelix.yullmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread and reports the result on the UI thread.
 * The path of the file is the one argument given to execute.
 */
@SuppressWarnings("deprecation")
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Receives the result of a deletion.
     */
    public interface DeleteCallback {

        /**
         * Called on the UI thread when the deletion has finished.
         *
         * @param result Whether the file was deleted.
         */
        void onComplete(boolean result);
    }

    /* Told the result once the deletion has finished */
    private final DeleteCallback callback;

    /**
     * Creates a task reporting to the given callback.
     *
     * @param callback Receives the result; may be null.
     */
    public FileDeleteTask(DeleteCallback callback) {

        // Store callback
        this.callback = callback;
    }

    /**
     * Deletes the file on a worker thread.
     *
     * @param paths The path of the file to delete.
     * @return true if the file was deleted
     */
    @Override
    protected Boolean doInBackground(String... paths) {

        // Without a path there is nothing to delete
        if (paths == null || paths.length == 0 || paths[0] == null)
            return false;

        // Delete the file
        return new File(paths[0]).delete();
    }

    /**
     * Reports the result on the UI thread.
     *
     * @param result Whether the file was deleted.
     */
    @Override
    protected void onPostExecute(Boolean result) {

        // Pass the result on
        if (callback != null)
            callback.onComplete(result);
    }
}
