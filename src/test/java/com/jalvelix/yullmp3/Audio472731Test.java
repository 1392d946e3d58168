/*
 * Robolectric tests of the Audio472731 activity driven against one real AudioCacheService
 * instance. setUp builds that service and registers its binder, so the activity's bind reaches the
 * same object whose fields the tests then read and change directly. Each test launches the
 * activity through launch, which runs the services it started but not FileDownloader. The tests
 * cover loading the built-in playlist twice, playing local, cached, missing, unplayable and
 * uncached tracks, and the track info dialog for uncached, tagged, untagged and unreadable files.
 */
package com.jalvelix.yullmp3;

import static com.jalvelix.yullmp3.TestSupport.app;
import static com.jalvelix.yullmp3.TestSupport.idle;
import static com.jalvelix.yullmp3.TestSupport.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio472731Test {
    private AudioCacheService cache;
    /**
     * Resource URIs of the built-in tracks; index 0 is the path of list position 0 and index 1
     * that of position 1, as the info and download assertions show.
     */
    private String[] builtIn;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Without this, binding from the activity would not reach the cache instance the tests
        // inspect.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioCacheService.class), cache.onBind(null));
        builtIn = app().getResources().getStringArray(R.array.track_files);
    }

    /** Launches the activity and runs the services it starts; downloads are left unrun. */
    private ActivityController<Audio472731> launch() throws Exception {
        ActivityController<Audio472731> controller = Robolectric.buildActivity(Audio472731.class).setup();
        runStartedServices(cache, FileDownloader.class);
        return controller;
    }

    private static ListView list(Audio472731 activity) {
        return activity.findViewById(R.id.track_list);
    }

    private static List<String> listed(Audio472731 activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list(activity).getCount(); i++)
            titles.add((String) list(activity).getItemAtPosition(i));
        return titles;
    }

    private static File file(String name) throws Exception {
        File file = new File(app().getFilesDir(), name);
        // Three bytes only make the file exist; they are no real audio, so playing works only
        // where media info is registered for the path.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    private static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        // Order matches the expected lists: title, artist, album, genre, comment, path.
        for (int id : new int[] {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_genre, R.id.info_comment, R.id.info_path})
            texts.add(((TextView) dialog.findViewById(id)).getText().toString());
        return texts;
    }

    @Test
    public void startExpandsThenLoadsTheBuiltInTracks() throws Exception {
        ActivityController<Audio472731> first = launch();
        assertEquals(Arrays.asList("Track 1", "Track 2"), listed(first.get()));
        assertEquals(Audio472731.CACHE_FILENAME, cache.currentFileName);
        first.pause().stop().destroy();

        // With no current playlist held, the second launch must read the playlist back, and it
        // reports FRESH.
        Audio472731_PlaylistManager.setCurrentPlaylist(null);
        ActivityController<Audio472731> second = launch();
        assertEquals(PlaylistStatus.FRESH, Audio472731_PlaylistManager.getStatus(app()));
        assertEquals(Arrays.asList("Track 1", "Track 2"), listed(second.get()));
    }

    @Test
    public void playATrack() throws Exception {
        Audio472731 activity = launch().get();
        File local = file("local.mp3");
        // Registers a 1000 ms track with no preparation delay, so prepare succeeds at once and the
        // player can reach STARTED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity.playTrack(new AudioItem("Local", local.getPath(), "", ""));
        LoadedTrack first = activity.playingTrack;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first.player).getState());

        // Marking the built-in URI cached with the local path lets findFile resolve position 0
        // through the cache instead of requesting a download.
        cache.setItemFlag(builtIn[0], true);
        cache.cacheMap.setPath(builtIn[0], local.getPath());
        list(activity).performItemClick(null, 0, 0);
        // Starting a second track leaves the first player in END, that is released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first.player).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.playingTrack.player).getState());

        activity.playTrack(new AudioItem("Gone", "/nowhere/gone.mp3", "", ""));
        assertEquals(activity.getString(R.string.track_file_not_found, "/nowhere/gone.mp3"), activity.errorMessage);
        // noise.mp3 has no media info registered, so the player fails and the -3 message is shown.
        activity.playTrack(new AudioItem("Noise", file("noise.mp3").getPath(), "", ""));
        assertEquals(activity.getString(R.string.unable_to_play_track, "Noise"), activity.errorMessage);

        // Position 1 is not cached, so playing it requests a download; the first download request
        // carries that URI as its source.
        list(activity).performItemClick(null, 1, 1);
        List<android.content.Intent> downloads = runStartedServices(cache, FileDownloader.class);
        assertEquals(builtIn[1], downloads.get(0).getStringExtra("com.jalvelix.yullmp3.extra.FROM_URI"));
    }

    @Test
    public void trackInfo() throws Exception {
        Audio472731 activity = launch().get();
        // First, as Robolectric prepares a dialog only when it creates it: an uncached URI shows title and path.
        list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), null, 0, 0);
        idle();
        Dialog info = ShadowDialog.getLatestDialog();
        // The uncached track has no local file, so only title and path are filled and the tag
        // fields stay empty.
        assertEquals(Arrays.asList("Track 1", "", "", "", "", builtIn[0]), texts(info));

        File tagged = file("tagged.mp3");
        DataSource source = DataSource.toDataSource(tagged.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        activity.showTrackInfo(new AudioItem("Tagged", tagged.getPath(), "", ""));
        idle();
        // The dialog fetched earlier is the same one refilled with the new track's tags.
        assertEquals(Arrays.asList("Tagged", "Artist", "Album", "Genre", "", tagged.getPath()), texts(info));

        File plain = file("plain.mp3");
        activity.showTrackInfo(new AudioItem("Plain", plain.getPath(), "", ""));
        idle();
        // A file with no artist, album or genre gives null info, shown as empty fields.
        assertEquals(Arrays.asList("Plain", "", "", "", "", plain.getPath()), texts(info));
        info.dismiss();
        idle();
        assertFalse(activity.infoDialogRequested);

        File bad = file("bad.mp3");
        // The registered exception makes setDataSource throw, so InfoTask marks the read failed
        // and runs the unreadable callback.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad.getPath()), new IllegalArgumentException("unreadable"));
        activity.showTrackInfo(new AudioItem("Bad", bad.getPath(), "", ""));
        // Dialog 3 exists while the tags are read and is gone once the task has finished and the
        // toast is shown.
        assertNotNull(shadowOf(activity).getDialogById(3));
        idle();
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
