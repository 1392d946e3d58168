/*
 * Lists the tracks of the current playlist and plays or describes the one touched. onCreate wires
 * the list, starts and binds the cache service, registers for the playlist manager's three
 * broadcasts and only then asks that manager to load the playlist file. Taps go through
 * TrackLoader to onTrackLoaded, which swaps the single player kept in playingTrack. Long presses
 * show dialog 3; one of three callbacks then removes it and either fills the info fields that
 * dialog 2 displays or shows a toast. The info strings, infoDialogRequested and trackInfoView are
 * the state these callbacks and the dialog methods share.
 */
package com.jalvelix.yullmp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The app's start. It starts and binds AudioCacheService, whose cache file it makes current, and loads the playlist
 * through Audio472731_PlaylistManager; on the first run the playlist is expanded from the built-in track arrays and
 * saved. A tap plays a track, a long press shows its info in dialog 2 after dialog 3 while the tags are read.
 */
@SuppressWarnings("deprecation")
public class Audio472731 extends Activity
{
    /**
     * One name is used to load, expand and save the playlist, so a saved expansion is what the
     * next start loads.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    /**
     * Handed to the cache service's loadCache once the binding connects.
     */
    static final String CACHE_FILENAME = "audio_cache";
    /**
     * Set by TrackLoadListener for error codes -3 and -1 only.
     */
    String errorMessage;
    /**
     * Text for dialog 2; applyTrackInfo turns any null left by the tag reader into an empty
     * string.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Set by an info callback just before showDialog(2) and cleared when dialog 2 is dismissed;
     * onPrepareDialog refreshes the views only while it is set.
     */
    boolean infoDialogRequested;
    /**
     * Null until the binding connects and again after a disconnect; playTrack and showTrackInfo
     * pass it on as it is.
     */
    AudioCacheService cacheService;
    /**
     * The one track whose player may be running; releasePlayer stops, releases and clears it.
     */
    LoadedTrack playingTrack;
    private ArrayAdapter<String> trackTitles;
    /**
     * Set only when dialog 2 is created, so refreshTrackInfoViews does nothing before the first
     * info dialog.
     */
    private View trackInfoView;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // A binder of another type leaves cacheService as it was.
            if (binder instanceof ServiceBinder) {
                Audio472731.this.cacheService = (AudioCacheService) ((ServiceBinder<?>) binder).getService();
                // Downloads made while the cache file loads are merged into it.
                Audio472731.this.cacheService.loadCache(CACHE_FILENAME, true);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Audio472731.this.cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // All three registered actions reach the same handler, which tells them apart by
            // action string.
            Audio472731.this.onPlaylistBroadcast(intent.getAction());
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main);
        final ListView list = this.findViewById(R.id.track_list);
        this.trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(this.trackTitles);
        // The position indexes the current playlist directly, which works because the adapter's
        // titles are added in the playlist's order.
        list.setOnItemClickListener((parent, view, position, id) -> this.playTrack(trackAt(position)));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            this.showTrackInfo(trackAt(position));
            return true;
        });
        // Starting as well as binding keeps the service running after unbindService in onDestroy.
        this.startService(new Intent("com.jalvelix.yullmp3.AudioCache.action.START", null, this, AudioCacheService.class));
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        final String prefix = Audio472731_PlaylistManager.getActionPrefix();
        final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
        // Sent after the receiver is registered, so a result broadcast from a fast load is not
        // missed.
        this.startService(Audio472731_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // A cancel is sent only while a load or expansion is running.
        if (Audio472731_PlaylistManager.isLoadingOrExpanding(this)) {
            this.startService(new Intent(Audio472731_PlaylistManager.getActionPrefix() + "action.CANCEL", null, this, Audio472731_PlaylistManager.class));
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
        this.unbindService(this.cacheConnection);
        releasePlayer(this);
        super.onDestroy();
    }

    /**
     * A playlist that was not loaded, on the first run, is replaced by the built-in tracks, saved for the next start.
     */
    private void onPlaylistBroadcast(final String action) {
        final String prefix = Audio472731_PlaylistManager.getActionPrefix();
        // A not-loaded playlist happens when no saved file exists, as on the first run.
        if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
            // An empty playlist is made current before the expansion starts, so getCurrentPlaylist
            // has a playlist while the service works.
            Audio472731_PlaylistManager.setCurrentPlaylist(new Playlist.Expander(PLAYLIST_FILENAME, new ArrayList<>()).build());
            final Intent expand = new Intent(prefix + "action.EXPAND", null, this, Audio472731_PlaylistManager.class);
            expand.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
            expand.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
            expand.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
            expand.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
            expand.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            // Saving under PLAYLIST_FILENAME lets the next start's load succeed and skip this
            // branch.
            expand.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(expand);
            return;
        }
        // LOADED and EXPANDED both rebuild the titles; clearing first keeps a second broadcast
        // from adding every title twice.
        this.trackTitles.clear();
        for (final AudioItem track : Audio472731_PlaylistManager.getCurrentPlaylist().tracks) {
            this.trackTitles.add(track.title);
        }
    }

    private static AudioItem trackAt(final int position) {
        return Audio472731_PlaylistManager.getCurrentPlaylist().tracks.get(position);
    }

    void playTrack(final AudioItem item) {
        new TrackLoader(this, this.cacheService).load(item, new TrackLoadListener(this, item));
    }

    void showTrackInfo(final AudioItem item) {
        // The progress dialog goes up before reading starts; each of the three callbacks removes
        // it.
        this.showDialog(3);
        new TrackLoader(this, this.cacheService).readInfo(item, new TrackInfoShower(this, item), new NoFileInfoShower(this, item), new UnreadableInfoReporter(this));
    }

    /**
     * The track playing before is stopped and released before the new one starts.
     */
    static void onTrackLoaded(final Audio472731 activity, final AudioItem item, final LoadedTrack track) {
        // Releasing first keeps one player at a time: tapping B while A plays stops and releases
        // A, then starts B.
        releasePlayer(activity);
        activity.playingTrack = track;
        activity.setTitle(item.title);
        track.player.start();
    }

    private static void releasePlayer(final Audio472731 activity) {
        if (activity.playingTrack != null) {
            activity.playingTrack.player.stop();
            activity.playingTrack.player.release();
            activity.playingTrack = null;
        }
    }

    /**
     * Blanks every field so nothing from the previous track remains.
     */
    static void clearTrackInfo(final Audio472731 activity) {
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoPath = "";
    }

    /**
     * A missing tag shows as empty.
     */
    static void applyTrackInfo(final Audio472731 activity) {
        activity.infoTitle = activity.infoTitle == null ? "" : activity.infoTitle;
        activity.infoArtist = activity.infoArtist == null ? "" : activity.infoArtist;
        activity.infoAlbum = activity.infoAlbum == null ? "" : activity.infoAlbum;
        activity.infoGenre = activity.infoGenre == null ? "" : activity.infoGenre;
        activity.infoComment = activity.infoComment == null ? "" : activity.infoComment;
        activity.infoPath = activity.infoPath == null ? "" : activity.infoPath;
    }

    /**
     * Does nothing until dialog 2 has been created; onPrepareDialog refreshes it then.
     */
    static void refreshTrackInfoViews(final Audio472731 activity) {
        final View view = activity.trackInfoView;
        if (view == null) {
            return;
        }
        ((TextView)view.findViewById(R.id.info_title)).setText(activity.infoTitle);
        ((TextView)view.findViewById(R.id.info_artist)).setText(activity.infoArtist);
        ((TextView)view.findViewById(R.id.info_album)).setText(activity.infoAlbum);
        ((TextView)view.findViewById(R.id.info_genre)).setText(activity.infoGenre);
        ((TextView)view.findViewById(R.id.info_comment)).setText(activity.infoComment);
        ((TextView)view.findViewById(R.id.info_path)).setText(activity.infoPath);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == 2) {
            // removeDialog is never called for id 2, so this view is inflated once and reused for
            // each later showing.
            this.trackInfoView = this.getLayoutInflater().inflate(R.layout.track_info, null);
            final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, null).create();
            // Clearing the flag on dismissal stops onPrepareDialog from refreshing the views until
            // an info callback sets it again.
            dialog.setOnDismissListener(d -> this.infoDialogRequested = false);
            return dialog;
        }
        if (id == 3) {
            // Callbacks remove dialog 3 rather than dismissing it, so each long press creates a
            // fresh one.
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(this.getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // showDialog creates a dialog only on its first showing but prepares it every time, so
        // this refresh brings later showings up to date.
        if (id == 2 && this.infoDialogRequested) {
            refreshTrackInfoViews(this);
        }
    }

    static final class TrackLoadListener implements TrackLoader.Listener {
        final AudioItem item;
        final Audio472731 activity;

        TrackLoadListener(final Audio472731 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onLoaded(final LoadedTrack track) {
            Audio472731.onTrackLoaded(this.activity, this.item, track);
        }

        @Override
        public void onError(final String message, final int code) {
            // Other codes leave errorMessage unchanged, and no error is shown here.
            if (code == -3 || code == -1) {
                this.activity.errorMessage = message;
            }
        }
    }

    static final class TrackInfoShower implements TrackInfoListener {
        final AudioItem item;
        final Audio472731 activity;

        TrackInfoShower(final Audio472731 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo info) {
            // Dialog 3 is removed before dialog 2 is shown, so the two are never up together from
            // this path.
            this.activity.removeDialog(3);
            Audio472731.clearTrackInfo(this.activity);
            // The title comes from the playlist item, not from the file's tags.
            this.activity.infoTitle = this.item.title;
            // Without tag info, artist, album and genre stay empty while title and path still come
            // from the item.
            if (info != null) {
                this.activity.infoArtist = info.artist;
                this.activity.infoAlbum = info.album;
                this.activity.infoGenre = info.genre;
            }
            else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }
            // No comment tag is copied, so this field always shows empty here.
            this.activity.infoComment = "";
            this.activity.infoPath = this.item.path;
            Audio472731.applyTrackInfo(this.activity);
            this.activity.infoDialogRequested = true;
            // On the first showing trackInfoView is still null and this does nothing;
            // onPrepareDialog fills the views because the flag is already set.
            Audio472731.refreshTrackInfoViews(this.activity);
            this.activity.showDialog(2);
        }
    }

    static final class NoFileInfoShower implements Runnable {
        final AudioItem item;
        final Audio472731 activity;

        NoFileInfoShower(final Audio472731 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            this.activity.removeDialog(3);
            Audio472731.clearTrackInfo(this.activity);
            // Refreshing here, before the new values are set, writes the blanked fields into an
            // existing dialog view; the values set below reach it when showDialog(2) prepares the
            // dialog with the flag set.
            Audio472731.refreshTrackInfoViews(this.activity);
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            this.activity.infoPath = this.item.path;
            Audio472731.applyTrackInfo(this.activity);
            this.activity.infoDialogRequested = true;
            this.activity.showDialog(2);
        }
    }

    static final class UnreadableInfoReporter implements Runnable {
        final Audio472731 activity;

        UnreadableInfoReporter(final Audio472731 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            this.activity.removeDialog(3);
            // Only the progress dialog goes away; dialog 2 is not shown and infoDialogRequested
            // keeps its value.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
