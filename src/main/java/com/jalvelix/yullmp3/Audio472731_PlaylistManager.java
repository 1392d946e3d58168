/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. LOAD reads a saved playlist file and, if fresh
 * enough, makes it the shared current playlist. EXPAND builds a larger playlist from the current
 * one plus tracks named in string-array resources, and can then save it. SAVE writes the current
 * playlist to a private file. Each step records a PlaylistStatus in a field and in
 * SharedPreferences, so static helpers can poll progress from other components. CANCEL is acted on
 * in onStartCommand on the main thread, and the worker checks for it between steps.
 */
package com.jalvelix.yullmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472731_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance of the service and by the static accessors. A successful LOAD or
     * EXPAND replaces it, and so does setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing resets it to false, so later LOAD and EXPAND intents handled by the same instance
     * also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the serializer of the job in progress, so onStartCommand and onDestroy can mark it
     * CANCELLED from another thread.
     */
    private volatile Playlist.Serializer playlistSerializer;
    private volatile Playlist.Expander playlistExpander;
    /**
     * Mirrors the last value written by setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it.
     */
    private volatile PlaylistStatus status;
    
    public Audio472731_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio472731_PlaylistManager");
        // Set only in memory. Nothing is persisted until the first setStatus call, so getStatus
        // can still return an older saved value.
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    static Intent buildLoadIntent(final Context context, final String filename) {
        // An explicit intent, so it reaches only this service class.
        final Intent intent = new Intent("com.jalvelix.yullmp3.Audio472731.PlaylistManager.action.LOAD", null, context, Audio472731_PlaylistManager.class);
        intent.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns the staleness check off. An intent without this extra is treated as
        // one day old at most (DateUtils.DAY_IN_MILLIS).
        intent.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null when the serializer was cancelled or failed, when the file is stale, missing or
     * unreadable. Only the last three set a status here. The cancelled and failed paths leave the
     * status the caller set, which is LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.playlistSerializer = new Playlist.Serializer();
        Playlist playlist = null;
        try {
            // The time is taken before the load starts, so a slow read does not add to the
            // measured age.
            final long currentTimeMillis = System.currentTimeMillis();
            this.playlistSerializer.load(this, filename);
            if (this.playlistSerializer.isCancelled() || this.playlistSerializer.state == Playlist.Serializer.State.FAILED) {
                return null;
            }
            final long age = currentTimeMillis - this.playlistSerializer.timestamp;
            // Example: saved an hour ago with a max of one day gives FRESH. A negative
            // age, meaning a timestamp in the future, counts as STALE.
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
            }
            else {
                // AudioService gets the playlist here. The shared currentPlaylist is set later, in
                // onHandleIntent, after the cancellation check.
                playlist = new Playlist(this.playlistSerializer, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status, so any activity or service can check progress without a
     * reference to this instance. valueOf throws on an unknown name. setStatus only ever stores an
     * enum constant's name(), so the values it writes round-trip.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.jalvelix.yullmp3.Audio472731.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getActionPrefix() {
        // Every action and broadcast string used here begins with this prefix.
        return "com.jalvelix.yullmp3.Audio472731.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio472731_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips the write and reports ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistSerializer = new Playlist.Serializer(playlist);
            try {
                // Marked RUNNING while writing. onDestroy leaves it alone because the status is
                // SAVING at this point.
                this.playlistSerializer.state = Playlist.Serializer.State.RUNNING;
                DataOutputStream dataOutputStream = null;
                try {
                    // An existing file of that name is overwritten.
                    dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
                    this.playlistSerializer.write(dataOutputStream);
                    this.playlistSerializer.state = Playlist.Serializer.State.DONE;
                }
                catch (IOException ex) {
                    // FAILED is recorded before rethrowing, so the state is accurate when the
                    // outer catch reports the error.
                    this.playlistSerializer.state = Playlist.Serializer.State.FAILED;
                    throw ex;
                }
                finally {
                    // The stream is flushed and closed before SAVED is set, closed even when the
                    // flush fails. An IOException from flush or close also lands in the outer catch.
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.flush();
                        }
                        finally {
                            dataOutputStream.close();
                        }
                    }
                }
                // Reached only when the write, the flush and the close all succeed.
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.jalvelix.yullmp3.Audio472731.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                // The error broadcast carries the filename, so receivers can tell which save
                // failed.
                this.broadcastError(filename, null);
            }
            return;
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * commit writes the preference synchronously. The new status is stored before any broadcast
     * sent after it, so a receiver that calls getStatus sees the matching value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.jalvelix.yullmp3.Audio472731.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra comes from the field, so callers must call setStatus before this. The
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.jalvelix.yullmp3.Audio472731.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio472731_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Like the two helpers below, this reads the persisted status and does not touch a running
     * instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so every broadcast sent later
        // finds this set. Local broadcasts stay within the app process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled when the service is destroyed. A save in
        // progress is left alone, because the status is SAVING then.
        if (this.status != PlaylistStatus.SAVING && this.playlistSerializer != null && (this.playlistSerializer.state == Playlist.Serializer.State.PENDING || this.playlistSerializer.state == Playlist.Serializer.State.RUNNING)) {
            this.playlistSerializer.state = Playlist.Serializer.State.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.state == Playlist.Expander.State.PENDING || this.playlistExpander.state == Playlist.Expander.State.RUNNING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the worker thread, one queued intent at a time, in arrival order.
     */
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.jalvelix.yullmp3.Audio472731.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.jalvelix.yullmp3.PlaylistManager.extra.FILENAME");
            // Example: an intent without this extra gets DateUtils.DAY_IN_MILLIS, so a file saved
            // two days ago comes back STALE.
            final long maxAgeMillis = intent.getLongExtra("com.jalvelix.yullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
            // Checked after the load, because CANCEL can arrive on the main thread while it runs.
            // An expander left from an earlier cancelled EXPAND in the same instance also counts.
            if (this.cancelled || (this.playlistSerializer != null && this.playlistSerializer.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (playlist == null) {
                // The STATUS extra tells why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING,
                // or LOADING when the serializer failed.
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.jalvelix.yullmp3.Audio472731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            final Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.jalvelix.yullmp3.Audio472731.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast goes out, so a receiver calling getCurrentPlaylist sees the
            // new playlist.
            Audio472731_PlaylistManager.currentPlaylist = playlist;
            loadedIntent.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.FILENAME", filename);
            loadedIntent.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
        }
        else {
            if ("com.jalvelix.yullmp3.Audio472731.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio472731_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // The id is kept for the broadcasts sent later in this branch.
                final String playlistId = currentPlaylist.id;
                // A missing resource-id extra becomes 0.
                final int filesResId = intent.getIntExtra("com.jalvelix.yullmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.jalvelix.yullmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.jalvelix.yullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typesResId = intent.getIntExtra("com.jalvelix.yullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.jalvelix.yullmp3.PlaylistManager.extra.FILENAME");
                // Example: a null filename with the flag set gives true, because "".equals(null)
                // is false. The later save then sees the null name and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.jalvelix.yullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded = null;
                // This check comes before any resources are read, so a CANCEL that arrived first
                // stops the job early.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    return;
                }
                final Resources resources = this.getResources();
                // If resources is null, expanded stays null and the branch at the end reports
                // ERROR_EXPANDING.
                if (resources != null) {
                    // The expander starts from the current playlist's id and tracks. Its header
                    // fields are copied over before the resource tracks are added.
                    this.playlistExpander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.tracks);
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] types = resources.getStringArray(typesResId);
                    this.playlistExpander.title = currentPlaylist.title;
                    this.playlistExpander.subtitle = currentPlaylist.subtitle;
                    this.playlistExpander.description = currentPlaylist.description;
                    this.playlistExpander.options = currentPlaylist.options;
                    expanded = this.playlistExpander.addTracks(files, titles, descriptions, types).build();
                }
                // Checked again after the build, because CANCEL can arrive while the expander
                // runs.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist; the shared field is replaced
                    // afterwards.
                    AudioService.onPlaylistExpanded(expanded);
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.jalvelix.yullmp3.Audio472731.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers see the expanded playlist
                    // through getCurrentPlaylist.
                    Audio472731_PlaylistManager.currentPlaylist = expanded;
                    expandedIntent.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                    // The save runs after the EXPANDED broadcast. It moves the status on to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, filename);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                return;
            }
            if ("com.jalvelix.yullmp3.Audio472731.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself. With no current playlist, it reports
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio472731_PlaylistManager.currentPlaylist, intent.getStringExtra("com.jalvelix.yullmp3.PlaylistManager.extra.FILENAME"));
                return;
            }
            // onStartCommand passes CANCEL intents on to the queue, so they arrive here too. All
            // their work has already been done on the main thread.
            if ("com.jalvelix.yullmp3.Audio472731.PlaylistManager.action.CANCEL".equals(action)) {
                return;
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread when the intent is delivered, ahead of the queue, so a job
        // already running on the worker can see the flag and stop.
        if (intent != null && "com.jalvelix.yullmp3.Audio472731.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistSerializer != null) {
                this.playlistSerializer.state = Playlist.Serializer.State.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Asks the service to stop. onDestroy then cancels any serializer or expander that is
            // still pending or running.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
