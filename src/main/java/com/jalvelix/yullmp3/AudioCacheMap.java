package com.jalvelix.yullmp3;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps the key of an item (its URI) to its CacheItem.
 * The map is safe for the service's thread and the threads of the worker services.  It reports status changes to its
 * status listener, and it is read from and written to the private cache files shared by AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater.
 */
public class AudioCacheMap {

    // ================================================================================================================
    // ================================ M E M B E R ===== D A T A =====================================================
    // ================================================================================================================

    /* First int of every cache file */
    private static final int FILE_MAGIC = 0x41434D31;

    /* A map standing for "no cache"; never the current map of a running service */
    static final AudioCacheMap defaultCacheMap = new AudioCacheMap(null);

    /* The items, by key */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    /* Listener told of file deletions */
    volatile MapListener mapListener;

    /* Listener told of status changes */
    volatile AudioCacheCallbacks.StatusListener statusListener;

    /**
     * Reports the result of deleting the file of a cached item.
     */
    public interface MapListener {

        /**
         * Called when deleting a file has finished.
         *
         * @param fileName The key of the item whose file deletion was requested.
         * @param path     The full path to the file
         * @param result   Whether the file was successfully deleted.
         */
        void onFileDeleted(String fileName, String path, boolean result);
    }

    /**
     * Creates an empty map.
     *
     * @param mapListener Told of file deletions; may be null.
     */
    public AudioCacheMap(MapListener mapListener) {

        // Store listener
        this.mapListener = mapListener;
    }

    // ================================================================================================================
    // ======================= Q U E R I E S ==========================================================================
    // ================================================================================================================

    /**
     * Returns true when the map holds an item with the given key.
     */
    public boolean contains(String key) {

        // A null key is never held
        return find(key) != null;
    }

    /**
     * Returns true when the item with the given key is cached.
     */
    public boolean isCached(String key) {

        // Look up item
        CacheItem item = find(key);

        // Unknown items are not cached
        return item != null && item.cached;
    }

    /**
     * Returns the path of the item with the given key, or an empty string.
     */
    public String getPath(String key) {

        // Look up item
        CacheItem item = find(key);

        // Unknown items have no path
        return item != null ? item.path : "";
    }

    /**
     * Returns the item with the given key, or an empty item that belongs to no map.
     */
    public CacheItem getItem(String key) {

        // Look up item
        CacheItem item = find(key);

        // Unknown keys give an empty item
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Returns the folder on external storage that downloads are written to.
     */
    public String getDirectory() {

        // A folder of its own in the shared music folder
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache")
                .getAbsolutePath();
    }

    /**
     * Returns a new path in the download folder for the item, named after the last segment of its key.
     * The path is never that of an existing file, nor one that another item of this map already uses.
     *
     * @param key The key (URI) of the item
     * @return The absolute path for the item's file
     */
    public String generatePath(String key) {

        // Name the file after the last segment of the key
        String name = key != null ? Uri.parse(key).getLastPathSegment() : null;
        if (name == null || name.length() == 0)
            name = "audio";

        // Split name and extension, so a number goes before the extension: "a.mp3", "a-1.mp3", ...
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";

        // Number the name until it is free
        File directory = new File(getDirectory());
        File file = new File(directory, name);
        for (int n = 1; file.exists() || isPathUsed(file.getAbsolutePath(), key); n++)
            file = new File(directory, base + "-" + n + extension);

        return file.getAbsolutePath();
    }

    // ================================================================================================================
    // ======================= C H A N G E S ==========================================================================
    // ================================================================================================================

    /**
     * Sets whether the item is cached, adding the item if needed.
     */
    public void setCached(String key, boolean cached) {

        // Check key
        if (key != null)
            obtain(key).cached = cached;
    }

    /**
     * Sets the status of the item, adding the item if needed.  A change is passed to the status listener.
     */
    public void setStatus(String key, CacheItem.Status status) {

        // Check key
        if (key == null || status == null)
            return;

        // Change the status
        CacheItem item = obtain(key);
        synchronized (item) {

            // Nothing to report if unchanged
            if (item.status == status)
                return;

            item.status = status;
        }

        // Report the change
        AudioCacheCallbacks.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    /**
     * Sets the path of the item, adding the item if needed.
     */
    public void setPath(String key, String path) {

        // Check key
        if (key != null)
            obtain(key).path = path != null ? path : "";
    }

    /**
     * Sets the download progress of the item, adding the item if needed.
     */
    public void setProgress(String key, int progress) {

        // Check key
        if (key != null)
            obtain(key).progress = progress;
    }

    /**
     * Adds the items of the other map that this map lacks.
     *
     * @param other The map to take items from
     */
    public void merge(AudioCacheMap other) {

        // Items this map holds already are kept
        if (other != null && other != this) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                items.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    // ================================================================================================================
    // ======================= F I L E S ==============================================================================
    // ================================================================================================================

    /**
     * Reads a map from the private file with the given name.
     *
     * @return The map read, with no listeners
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException                   when the file cannot be read or is no cache file
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {

        // Create the map to fill
        AudioCacheMap map = new AudioCacheMap(null);

        // Read the file
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {

            // Check the format
            if (in.readInt() != FILE_MAGIC)
                throw new IOException(filename + " is not an audio cache file");

            // Read the items
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.path = in.readUTF();
                item.cached = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {

            // An unknown status name
            throw new IOException(filename + " is not an audio cache file", e);
        }

        return map;
    }

    /**
     * Writes the map to the private file with the given name, replacing it.
     *
     * @throws IOException when the file cannot be written
     */
    void save(Context context, String filename) throws IOException {

        // Take a snapshot, so the count matches the items written
        ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());

        // Write the file
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(FILE_MAGIC);
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }

    // ================================================================================================================
    // ======================= P R I V A T E == M E T H O D S =========================================================
    // ================================================================================================================

    /* Returns the item for the key, or null */
    private CacheItem find(String key) {

        // The map takes no null keys
        return key != null ? items.get(key) : null;
    }

    /* Returns the item for the key, adding a new one if needed */
    private CacheItem obtain(String key) {

        // Add atomically, so two threads get the same item
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    /* Returns true when an item other than the one with the key uses the path */
    private boolean isPathUsed(String path, String key) {

        // Look through the other items
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && path.equals(entry.getValue().path))
                return true;
        }
        return false;
    }
}
