/*
 * Checks AudioCacheService's cache handling through its start commands and its bound API, on a
 * fresh service with the static cache maps cleared for each test. After each command,
 * TestSupport.runStartedServices runs whatever services that command started and idles the main
 * looper, so the broadcasts collected by record have arrived before anything is asserted. Cache
 * files are read back with AudioCacheMap.load to show what reached disk, and the in-memory status,
 * path and cached flag are checked for saving, loading, switching caches, deleting and bound
 * queries.
 */
package com.jalvelix.yullmp3;

import static com.jalvelix.yullmp3.TestSupport.actions;
import static com.jalvelix.yullmp3.TestSupport.app;
import static com.jalvelix.yullmp3.TestSupport.idle;
import static com.jalvelix.yullmp3.TestSupport.record;
import static com.jalvelix.yullmp3.TestSupport.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String KEY = "http://music.host/a.mp3";
    private static final String OTHER = "http://music.host/b.mp3";
    private static final String BROADCAST = "com.jalvelix.yullmp3.AudioCache.broadcast.";
    private static final String FILENAME = "com.jalvelix.yullmp3.extra.FILENAME";
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // reset runs first so that the static cache-map registry and the broadcast manager
        // singleton left by an earlier test are gone before the service is created.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /**
     * The filename may be null, as in the delete test, where the item is picked by FROM_URI
     * instead.
     */
    private Intent command(String action, String filename) {
        return new Intent("com.jalvelix.yullmp3.AudioCache.action." + action, null, app(), AudioCacheService.class)
                .putExtra(FILENAME, filename);
    }

    @Test
    public void saveCacheWritesTheFileAndOnlyIfChangedSavesOnlyChanges() throws Exception {
        List<Intent> saved = record(BROADCAST + "SAVED");
        service.setItemFlag(KEY, true);
        service.setItemStatus(KEY, CacheItem.Status.DOWNLOADED);
        // The save finishes only once runStartedServices has run the services this command
        // started, so the SAVED broadcast and the file are checked after that call.
        service.onStartCommand(command("SAVE_CACHE", "main"), 0, 1);
        runStartedServices(service, null);
        assertEquals("main", saved.get(0).getStringExtra(FILENAME));
        assertTrue(AudioCacheMap.load(app(), "main").isCached(KEY));

        Thread.sleep(5);
        service.onStartCommand(command("SAVE_CACHE", "main").putExtra("com.jalvelix.yullmp3.extra.ONLY_IF_CHANGED", true), 0, 2);
        // runStartedServices already consumed every earlier start, so an empty queue here shows
        // that ONLY_IF_CHANGED, with nothing changed since the last save, starts no save.
        assertNull(shadowOf(app()).peekNextStartedService());

        service.setItemStatus(KEY, CacheItem.Status.READY);
        service.onStartCommand(command("SAVE_CACHE", "main").putExtra("com.jalvelix.yullmp3.extra.ONLY_IF_CHANGED", true), 0, 3);
        runStartedServices(service, null);
        // Two SAVED broadcasts arrive: one from the first plain save and one from this request
        // after the READY change, while the skipped request added none.
        assertEquals(2, saved.size());
        assertEquals(CacheItem.Status.READY, AudioCacheMap.load(app(), "main").getItem(KEY).status);
    }

    @Test
    public void loadingTheCurrentCacheMakesTheLoadedMapCurrent() throws Exception {
        AudioCacheMap file = new AudioCacheMap(null);
        file.setCached(KEY, true);
        file.setPath(KEY, "/music/a.mp3");
        file.save(app(), "main");
        List<Intent> events = record(BROADCAST + "LOADED", BROADCAST + "ERROR");

        service.loadCache("main", true);
        // OTHER is added after loadCache but before runStartedServices lets the load finish, so it
        // must survive the loaded map becoming current.
        service.setItemStatus(OTHER, CacheItem.Status.QUEUED);
        runStartedServices(service, null);
        assertEquals(Arrays.asList("LOADED"), actions(events));
        // The current map is the very object registered under its name in the static registry.
        assertSame(AudioCacheService.getCacheMap("main"), service.cacheMap);
        assertTrue(service.isItemCached(KEY));
        assertEquals("/music/a.mp3", service.getItemPath(KEY));
        assertTrue("items added while loading are merged", service.containsItem(OTHER));

        // A name with no saved file ends in ERROR rather than LOADED.
        service.loadCache("missing", true);
        runStartedServices(service, null);
        assertEquals(Arrays.asList("LOADED", "ERROR"), actions(events));
    }

    @Test
    public void loadCacheForAnotherNameSwitchesToThatCache() throws Exception {
        AudioCacheMap file = new AudioCacheMap(null);
        file.setCached(KEY, true);
        file.save(app(), "other");
        List<Intent> loaded = record(BROADCAST + "LOADED");
        service.loadCache("main", true);
        service.setItemStatus(OTHER, CacheItem.Status.QUEUED);

        service.onStartCommand(command("LOAD_CACHE", "other"), 0, 1);
        runStartedServices(service, null);
        assertEquals("other", loaded.get(0).getStringExtra(FILENAME));
        assertSame(AudioCacheService.getCacheMap("other"), service.cacheMap);
        assertTrue(service.isItemCached(KEY));
        // OTHER lived only in the "main" map, so its absence shows that switching drops the old
        // map's items instead of merging them.
        assertFalse(service.containsItem(OTHER));

        file.setCached(OTHER, true);
        file.save(app(), "other");
        // Loading the same name again re-reads the file: a second LOADED arrives, and OTHER, which
        // was added only on disk, becomes cached.
        service.onStartCommand(command("LOAD_CACHE", "other"), 0, 2);
        runStartedServices(service, null);
        assertEquals(2, loaded.size());
        assertTrue(service.isItemCached(OTHER));
    }

    @Test
    public void deleteRemovesTheFileAndAnItemWhoseFileIsGoneJustResets() throws Exception {
        File file = new File(service.cacheMap.getDirectory(), "a.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        service.setItemFlag(KEY, true);
        service.setItemStatus(KEY, CacheItem.Status.DOWNLOADED);
        service.cacheMap.setPath(KEY, file.getPath());
        List<Intent> deleted = record(BROADCAST + "DELETED");
        Intent delete = command("DELETE", null).putExtra("com.jalvelix.yullmp3.extra.FROM_URI", KEY);

        service.onStartCommand(delete, 0, 1);
        // Only the main looper is idled here and no started service is run, yet the delete's
        // result and broadcast still arrive.
        idle();
        assertFalse(file.exists());
        assertFalse(service.isItemCached(KEY));
        assertEquals(CacheItem.Status.READY, service.getItem(KEY).status);
        assertEquals(file.getPath(), deleted.get(0).getStringExtra("com.jalvelix.yullmp3.extra.TO_PATH"));

        service.setItemFlag(KEY, true);
        service.setItemStatus(KEY, CacheItem.Status.DOWNLOADED);
        // The same delete runs again with the file already gone, and the item is still reset to
        // READY and uncached, but the count of 1 shows that no second DELETED is sent.
        service.onStartCommand(delete, 0, 2);
        idle();
        assertFalse(service.isItemCached(KEY));
        assertEquals(CacheItem.Status.READY, service.getItem(KEY).status);
        assertEquals(1, deleted.size());

        Files.write(file.toPath(), new byte[] {1, 2, 3});
        service.setItemFlag(KEY, true);
        // The map is kept before onDestroy so it can still be checked after the service is
        // destroyed with the delete pending.
        AudioCacheMap map = service.cacheMap;
        service.onStartCommand(delete, 0, 3);
        service.onDestroy();
        idle();
        assertFalse("the delete finishing after destroy still updates the map", map.isCached(KEY));
        assertFalse(file.exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoundClientQueriesAndChangesItems() {
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        List<Intent> changes = record(BROADCAST + "STATUS_CHANGE");

        bound.setItemStatus(KEY, CacheItem.Status.QUEUED);
        // Setting the same status twice yields only one STATUS_CHANGE broadcast, which carries the
        // status name and the item key.
        bound.setItemStatus(KEY, CacheItem.Status.QUEUED);
        idle();
        assertEquals(1, changes.size());
        assertEquals("QUEUED", changes.get(0).getStringExtra("com.jalvelix.yullmp3.extra.STATUS"));
        assertEquals(KEY, changes.get(0).getStringExtra("com.jalvelix.yullmp3.extra.FILE"));
        assertTrue(bound.containsItem(KEY));
        assertFalse(bound.isItemCached(KEY));
        assertEquals(CacheItem.Status.QUEUED, bound.getItem(KEY).status);
        assertEquals("", bound.getItemPath(KEY));
        // For a key that was never added, containsItem is false, yet getItem still returns an item
        // in READY.
        assertFalse(bound.containsItem(OTHER));
        assertEquals(CacheItem.Status.READY, bound.getItem(OTHER).status);
    }
}
