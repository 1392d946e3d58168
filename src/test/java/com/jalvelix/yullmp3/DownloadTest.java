/*
 * Exercises downloads end to end against a local HTTP server from TestSupport.startServer, which
 * answers /song.mp3 with this test's random bytes, /page.mp3 with HTML and any other path with
 * 404. Each test gets a fresh server and service. The download helper sends the DOWNLOAD command,
 * and runStartedServices then runs the FileDownloader and any other started services so the file,
 * the cache map and the broadcasts can be checked. Besides the plain case, the tests cover a
 * download that ends after its cache stopped being current, failed downloads, missing storage,
 * FileDownloader's overwrite and cancel handling, and path collisions.
 */
package com.jalvelix.yullmp3;

import static com.jalvelix.yullmp3.TestSupport.actions;
import static com.jalvelix.yullmp3.TestSupport.app;
import static com.jalvelix.yullmp3.TestSupport.record;
import static com.jalvelix.yullmp3.TestSupport.runStartedServices;
import static com.jalvelix.yullmp3.TestSupport.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String EXTRA = "com.jalvelix.yullmp3.extra.";
    private static final String BROADCAST = "com.jalvelix.yullmp3.AudioCache.broadcast.";
    /**
     * 100,000 bytes, so the last progress notification must show exactly 100,000 and the saved
     * file must match it byte for byte.
     */
    private final byte[] song = new byte[100_000];
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // A fixed seed gives the same content on every run.
        new Random(7).nextBytes(song);
        server = TestSupport.startServer(song);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // The server binds port 0, so each test gets its own free port, and stop(0) closes it at
        // once.
        server.stop(0);
    }

    /**
     * Extras are copied first and FROM_URI is set last, so the given URI always wins over any URI
     * in the extras, and every download uses start id 1.
     */
    private void download(String uri, Intent extras) {
        Intent intent = new Intent("com.jalvelix.yullmp3.AudioCache.action.DOWNLOAD", null, app(), AudioCacheService.class);
        intent.putExtras(extras).putExtra(EXTRA + "FROM_URI", uri);
        service.onStartCommand(intent, 0, 1);
    }

    @Test
    public void downloadIntoTheCurrentCache() throws Exception {
        service.loadCache("main", true);
        // Running the load to completion makes "main" the current cache before the download
        // begins.
        runStartedServices(service, null);
        // The autoplay PendingIntent is a plain broadcast, so its action shows up as the first
        // broadcast sent through the application.
        PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent extras = new Intent().putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        List<Intent> events = record(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE");
        String uri = url(server, "/song.mp3");
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.jalvelix.yullmp3.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes a snapshot of the download notification at each FileDownloader PROGRESS broadcast,
        // so the last entry holds the final progress value.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progress);

        download(uri, extras);
        runStartedServices(service, null);
        String path = service.getItemPath(uri);
        // The file is named after the URL's last path segment and placed in the current cache's
        // directory.
        assertEquals(new File(service.cacheMap.getDirectory(), "song.mp3").getPath(), path);
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isItemCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertEquals(Arrays.asList("DOWNLOADED"), actions(events));
        assertEquals(uri, events.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, events.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(song.length, shown.get(shown.size() - 1).extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("test.AUTOPLAY", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        // Reading the file back shows the map reached disk once the download ended, without the
        // test sending any save command.
        assertTrue("saved once the download ended", AudioCacheMap.load(app(), "main").isCached(uri));

        // A second request for a URI that is already cached reports ALREADY_IN_CACHE and leaves
        // the service out of the foreground.
        download(uri, new Intent());
        runStartedServices(service, null);
        assertEquals(Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE"), actions(events));
        assertTrue("no foreground left for a file already cached", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadForACacheNoLongerCurrentIsRecordedInThatCachesFile() throws Exception {
        service.loadCache("old", true);
        runStartedServices(service, null);
        List<Intent> downloaded = record(BROADCAST + "DOWNLOADED");
        String uri = url(server, "/song.mp3");

        download(uri, new Intent());
        // The switch to "new" happens before runStartedServices, so the download runs after "old"
        // stopped being current, and its result must still land in old's saved file rather than in
        // the current map.
        service.loadCache("new", true);
        runStartedServices(service, null);
        AudioCacheMap old = AudioCacheMap.load(app(), "old");
        assertTrue(old.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, old.getItem(uri).status);
        assertEquals(old.getPath(uri), downloaded.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isItemCached(uri));
    }

    @Test
    public void aFailedDownloadEndsInErrorWithNoFile() throws Exception {
        service.loadCache("main", true);
        runStartedServices(service, null);
        List<Intent> errors = record(BROADCAST + "ERROR");
        // One request gets a 404 and one gets an HTML reply, and each must end in ERROR with no
        // file at the item's path, two ERROR broadcasts in all.
        for (String uri : new String[] {url(server, "/missing.mp3"), url(server, "/page.mp3")}) {
            download(uri, new Intent());
            runStartedServices(service, null);
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(service.isItemCached(uri));
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
        assertEquals(2, errors.size());
    }

    @Test
    public void noDownloadWithoutStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, download returns false, starts no service and posts no foreground
        // notification.
        assertFalse(service.download(url(server, "/song.mp3"), false, false, null));
        assertNull(shadowOf(app()).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void theDownloaderKeepsAnExistingFileAndLeavesNoPartialOneWhenStopped() throws Exception {
        File target = new File(app().getFilesDir(), "song.mp3");
        // With this one-byte target already present and no OVERWRITE, the downloader must leave
        // the file untouched and report ERROR.
        Files.write(target.toPath(), new byte[] {9});
        List<Intent> events = record("com.jalvelix.yullmp3.FileDownloader.broadcast.ERROR", "com.jalvelix.yullmp3.FileDownloader.broadcast.CANCELLED");
        Intent request = new Intent(app(), FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url(server, "/song.mp3")).putExtra(EXTRA + "TO_PATH", target.getPath());

        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
        TestSupport.idle();
        assertArrayEquals(new byte[] {9}, Files.readAllBytes(target.toPath()));

        request.putExtra(EXTRA + "OVERWRITE", true);
        // destroy runs before handleIntent, so the overwriting download is cancelled: it sends
        // CANCELLED with the source URI and removes the target instead of leaving a partial file.
        Robolectric.buildIntentService(FileDownloader.class, request).create().destroy().handleIntent();
        TestSupport.idle();
        assertFalse(target.exists());
        assertEquals(Arrays.asList("ERROR", "CANCELLED"), actions(events));
        assertEquals(url(server, "/song.mp3"), events.get(1).getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void aNewPathIsNeverAnExistingFile() throws Exception {
        String first = service.cacheMap.generatePath(url(server, "/song.mp3"));
        new File(first).getParentFile().mkdirs();
        // The first path is only generated, not created, so the file is written here and the
        // second call then meets an existing file and must choose song-1.mp3.
        Files.write(new File(first).toPath(), new byte[] {1});
        String second = service.cacheMap.generatePath(url(server, "/song.mp3"));
        assertNotEquals(first, second);
        assertTrue(second.endsWith("song-1.mp3"));
    }
}
