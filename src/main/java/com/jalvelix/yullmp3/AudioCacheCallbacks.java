package com.jalvelix.yullmp3;

/**
 * Callbacks of the audio cache.
 * AudioCacheService implements this type; the nested listener is how an AudioCacheMap reports the status changes of
 * its items.
 */
public interface AudioCacheCallbacks {

    /**
     * Receives the status changes of cached items.
     */
    interface StatusListener {

        /**
         * Called when the status of an item has changed.
         *
         * @param key    The key of the item whose status changed.
         * @param status The new status of the item.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
