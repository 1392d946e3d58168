/*
 * Drives Audio472731_PlaylistManager, an IntentService, through saving, loading, expanding and
 * cancelling, each request handled on a fresh instance by handle. The manager's current playlist
 * is static, so the tests set it directly with setCurrentPlaylist, and TestSupport.reset clears it
 * between tests. Every outcome is read from the broadcasts recorded in setUp, both by their order
 * and by their STATUS extra, alongside getStatus and the playlist shared with AudioService.
 */
package com.jalvelix.yullmp3;

import static com.jalvelix.yullmp3.TestSupport.actions;
import static com.jalvelix.yullmp3.TestSupport.app;
import static com.jalvelix.yullmp3.TestSupport.idle;
import static com.jalvelix.yullmp3.TestSupport.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are this prefix plus "action." or "broadcast." and a name.
     */
    private static final String PREFIX = Audio472731_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.jalvelix.yullmp3.PlaylistManager.extra.";
    private List<Intent> events;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // A single recorder for all five outcomes keeps them in one ordered list, which status
        // indexes.
        events = record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    private static Intent action(String name, String filename) {
        return new Intent(PREFIX + "action." + name, null, app(), Audio472731_PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
    }

    private static void handle(Intent intent) {
        // The idle call after destroy delivers the broadcasts the handled intent sent.
        Robolectric.buildIntentService(Audio472731_PlaylistManager.class, intent).create().handleIntent().destroy();
        idle();
    }

    private static Playlist playlist(String... titles) {
        Playlist.Expander expander = new Playlist.Expander("list", new ArrayList<>());
        expander.title = "Mine";
        // The same strings are passed for all four track arrays, so each track's title is the
        // string given, which is what titles returns.
        return expander.addTracks(titles, titles, titles, titles).build();
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem track : playlist.tracks)
            titles.add(track.title);
        return titles;
    }

    private String status(int event) {
        return events.get(event).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadASavedPlaylist() throws Exception {
        Audio472731_PlaylistManager.setCurrentPlaylist(playlist("/a.mp3", "/b.mp3"));
        handle(action("SAVE", "saved"));
        Audio472731_PlaylistManager.setCurrentPlaylist(null);

        // Event 0 is the SAVED broadcast, so this load's broadcast sits at index 1.
        handle(Audio472731_PlaylistManager.buildLoadIntent(app(), "saved"));
        Intent loaded = events.get(1);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("saved", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("list", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(Arrays.asList("/a.mp3", "/b.mp3"), titles(Audio472731_PlaylistManager.getCurrentPlaylist()));
        assertEquals("Mine", Audio472731_PlaylistManager.getCurrentPlaylist().title);
        assertSame(Audio472731_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, Audio472731_PlaylistManager.getStatus(app()));
    }

    @Test
    public void aPlaylistThatCannotBeLoadedSaysWhy() throws Exception {
        handle(Audio472731_PlaylistManager.buildLoadIntent(app(), "missing"));
        Audio472731_PlaylistManager.setCurrentPlaylist(playlist("/a.mp3"));
        handle(action("SAVE", "old"));
        Thread.sleep(10);
        // The file was saved at least 10 ms earlier, so a one-millisecond maximum age makes the
        // load refuse it as STALE.
        handle(action("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        // An empty filename is reported as ERROR with ERROR_LOADING, not as PLAYLIST_NOT_LOADED.
        handle(action("LOAD", ""));
        // The file goes where openFileOutput puts the app's private files and holds text that is
        // not a playlist.
        try (java.io.OutputStream out = app().openFileOutput("junk", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        handle(action("LOAD", "junk"));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "ERROR", "PLAYLIST_NOT_LOADED"), actions(events));
        assertEquals("NOT_FOUND", status(0));
        assertEquals("STALE", status(2));
        assertEquals("ERROR_LOADING", status(3));
        // None of the failed loads replaced the playlist that was set before the save.
        assertEquals(Arrays.asList("/a.mp3"), titles(Audio472731_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void expandAppendsTheTrackArraysAndSavesTheResult() {
        Audio472731_PlaylistManager.setCurrentPlaylist(playlist("/a.mp3"));
        // Expanding appends tracks built from four string-array resources and then saves the
        // result under "expanded".
        Intent expand = action("EXPAND", "expanded").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
        handle(expand);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(events));
        Playlist expanded = Audio472731_PlaylistManager.getCurrentPlaylist();
        String[] files = app().getResources().getStringArray(R.array.track_files);
        // Index 2 is the second appended track, because the existing "/a.mp3" comes first.
        AudioItem second = expanded.tracks.get(2);
        assertEquals(Arrays.asList("/a.mp3", "Track 1", "Track 2"), titles(expanded));
        assertSame(expanded, AudioService.playlist);
        assertEquals(files[1], second.path);
        assertEquals("The second built-in track", second.description);
        assertEquals("audio/mpeg", second.type);

        // Reloading the saved file keeps the title, path, description and type of an appended
        // track.
        handle(Audio472731_PlaylistManager.buildLoadIntent(app(), "expanded"));
        AudioItem loaded = Audio472731_PlaylistManager.getCurrentPlaylist().tracks.get(2);
        assertEquals(Arrays.asList(second.title, second.path, second.description, second.type),
                Arrays.asList(loaded.title, loaded.path, loaded.description, loaded.type));

        Audio472731_PlaylistManager.setCurrentPlaylist(null);
        handle(expand);
        // Events 0 to 2 are EXPANDED, SAVED and the reload's LOADED, so the failed expand with no
        // playlist is at index 3.
        assertEquals("ERROR_EXPANDING", status(3));
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() {
        handle(action("SAVE", "nothing"));
        assertEquals(Arrays.asList("ERROR"), actions(events));
        assertEquals("ERROR_SAVING", status(0));
        // The failure shows up both in the broadcast and in getStatus.
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio472731_PlaylistManager.getStatus(app()));
    }

    @Test
    public void cancelEndsALoadAsCancelled() {
        Audio472731_PlaylistManager.setCurrentPlaylist(playlist("/a.mp3"));
        handle(action("SAVE", "saved"));
        IntentServiceController<Audio472731_PlaylistManager> controller =
                Robolectric.buildIntentService(Audio472731_PlaylistManager.class, Audio472731_PlaylistManager.buildLoadIntent(app(), "saved")).create();
        // CANCEL reaches the same instance before its load intent is handled, so the load ends as
        // ERROR with CANCELLED_LOADING, right after the SAVED event.
        controller.get().onStartCommand(action("CANCEL", null), 0, 1);
        controller.handleIntent();
        idle();
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR"), actions(events));
        assertEquals("CANCELLED_LOADING", status(1));
    }
}
