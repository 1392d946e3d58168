package com.jalvelix.yullmp3;

import android.os.Environment;

/**
 * Checks the external storage that downloads are written to.
 */
final class StorageCheck {

    // No instances: the check is static
    private StorageCheck() {
    }

    /**
     * Returns true when external storage is mounted for reading and writing.
     *
     * @return true if the external storage is available
     */
    static boolean isAvailable() {

        // Only a mounted state allows writing
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
