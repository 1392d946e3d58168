package com.jalvelix.yullmp3;

/**
 * One item of the audio cache: where its file is, whether the file is cached, its status and the progress of its
 * download.  Fields are volatile because the service and the worker services read and write items from their own
 * threads.
 */
public class CacheItem {

    /**
     * The states an item goes through.
     */
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /* Path to the local file, empty when none has been assigned */
    volatile String path = "";

    /* Whether the local file holds the complete item */
    volatile boolean cached;

    /* The current status */
    volatile Status status = Status.READY;

    /* Download progress */
    volatile int progress;

    /**
     * Returns an item standing for "no such item": no path, not cached, READY.
     *
     * @return A new empty item, which belongs to no map.
     */
    static CacheItem empty() {

        // A fresh item has the empty defaults
        return new CacheItem();
    }
}
