package com.jalvelix.yullmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. CANCEL is
 * caught in onStartCommand on the main thread, which is why the fields shared with that thread are
 * volatile. Status is stored in SharedPreferences so other components can read it through
 * getStatus.
 */
public class Audio472731_PlaylistManager extends IntentService
{
    /**
     * Shared with callers through getCurrentPlaylist; a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    private volatile Playlist.Serializer playlistLoader;
    private volatile Playlist.Expander playlistExpander;
    private volatile PlaylistStatus status;
    
    public Audio472731_PlaylistManager() {
        super("Audio472731_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    static Intent buildLoadIntent(final Context context, final String s) {
        final Intent intent = new Intent("com.jalvelix.yullmp3.Audio472731.PlaylistManager.action.LOAD", null, context, Audio472731_PlaylistManager.class);
        intent.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.FILENAME", s);
        // A max age of 0 turns the staleness check off. An intent without this extra is treated as
        // one day old at most (86400000 ms).
        intent.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null on cancel, serializer failure, stale data, a missing file or an IO error. Only
     * a fresh playlist is returned and passed to AudioService.
     */
    private Playlist loadPlaylist(final String s, final long maxAgeMillis) {
        this.playlistLoader = new Playlist.Serializer();
        Playlist playlist = null;
        if (this.playlistLoader != null) {
            try {
                // The time is taken before load(), so how long the load takes does not count
                // toward the age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.load(this, s);
                if (this.playlistLoader.isCancelled() || this.playlistLoader.state == Playlist.Serializer.State.FAILED) {
                    return null;
                }
                final long age = currentTimeMillis - this.playlistLoader.timestamp;
                // Example: saved 3600000 ms ago with a max of 86400000 gives FRESH. A negative
                // age, meaning a timestamp in the future, counts as STALE.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = new Playlist(this.playlistLoader, this, (byte)0);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the status written by setStatus and gives UNKNOWN when none is stored. A stored name
     * that is not a PlaylistStatus constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.jalvelix.yullmp3.Audio472731.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            unknown = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return unknown;
    }
    
    public static String getActionPrefix() {
        return "com.jalvelix.yullmp3.Audio472731.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio472731_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast;
     * nothing is written.
     */
    private void savePlaylist(final Playlist currentPlaylist, final String s) {
        if (currentPlaylist != null && s != null && !"".equals(s)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.Serializer(currentPlaylist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.state = Playlist.Serializer.State.RUNNING;
                DataOutputStream dataOutputStream = null;
                try {
                    // Mode 0 is Context.MODE_PRIVATE, so an existing file of that name is
                    // overwritten.
                    dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(s, 0)));
                    this.playlistLoader.write(dataOutputStream);
                    this.playlistLoader.state = Playlist.Serializer.State.DONE;
                }
                catch (IOException ex3) {
                    this.playlistLoader.state = Playlist.Serializer.State.FAILED;
                    // The rethrow sends the failure to the outer catch, which sets ERROR_SAVING
                    // and broadcasts the error.
                    throw ex3;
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
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.jalvelix.yullmp3.Audio472731.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.FILENAME", s);
                this.broadcastManager.sendBroadcast(intent);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(s, (String)null);
            }
            return;
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(s, (String)null);
    }
    
    /**
     * commit() writes synchronously, so getStatus in another component sees the new value once
     * this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.jalvelix.yullmp3.Audio472731.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * The STATUS extra reports whatever status was set just before this call. FILENAME and
     * PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("com.jalvelix.yullmp3.Audio472731.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.STATUS", this.status.name());
        if (s != null) {
            intent.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.FILENAME", s);
        }
        if (s2 != null) {
            intent.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.PLAYLIST_ID", s2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio472731_PlaylistManager.currentPlaylist;
    }
    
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
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so the file write can finish. Pending or running
        // loads and expansions are cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.state == Playlist.Serializer.State.PENDING || this.playlistLoader.state == Playlist.Serializer.State.RUNNING)) {
            this.playlistLoader.state = Playlist.Serializer.State.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.state == Playlist.Expander.State.PENDING || this.playlistExpander.state == Playlist.Expander.State.RUNNING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.jalvelix.yullmp3.Audio472731.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String stringExtra = intent.getStringExtra("com.jalvelix.yullmp3.PlaylistManager.extra.FILENAME");
            final long longExtra = intent.getLongExtra("com.jalvelix.yullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (stringExtra == null || "".equals(stringExtra)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(stringExtra, (String)null);
                return;
            }
            final Playlist loadPlaylist = this.loadPlaylist(stringExtra, longExtra);
            // Cancellation is checked before the null result, so a cancelled load reports
            // CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
            if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(stringExtra, (String)null);
                return;
            }
            if (loadPlaylist == null) {
                // The STATUS extra tells receivers why nothing was loaded, for example STALE or
                // NOT_FOUND.
                final Intent intent2 = new Intent();
                intent2.setAction("com.jalvelix.yullmp3.Audio472731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent2.addCategory("android.intent.category.DEFAULT");
                intent2.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.STATUS", this.status.name());
                intent2.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.FILENAME", stringExtra);
                this.broadcastManager.sendBroadcast(intent2);
                return;
            }
            if (loadPlaylist != null) {
                final Intent intent3 = new Intent();
                intent3.setAction("com.jalvelix.yullmp3.Audio472731.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intent3.addCategory("android.intent.category.DEFAULT");
                // The shared playlist is replaced before the broadcast, so receivers that call
                // getCurrentPlaylist see the new one.
                Audio472731_PlaylistManager.currentPlaylist = loadPlaylist;
                intent3.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.FILENAME", stringExtra);
                intent3.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                this.broadcastManager.sendBroadcast(intent3);
                return;
            }
        }
        else {
            if ("com.jalvelix.yullmp3.Audio472731.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio472731_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError((String)null, (String)null);
                    return;
                }
                // The id is taken before expanding, so error broadcasts name the playlist that was
                // being expanded.
                final String playlistId = currentPlaylist.id;
                final int intExtra = intent.getIntExtra("com.jalvelix.yullmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                final int intExtra2 = intent.getIntExtra("com.jalvelix.yullmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int intExtra3 = intent.getIntExtra("com.jalvelix.yullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int intExtra4 = intent.getIntExtra("com.jalvelix.yullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String stringExtra2 = intent.getStringExtra("com.jalvelix.yullmp3.PlaylistManager.extra.FILENAME");
                // Only an empty filename turns saving off here. A null filename still reads the
                // flag, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(stringExtra2) ^ true;
                if (saveAfterExpanding) {
                    saveAfterExpanding = intent.getBooleanExtra("com.jalvelix.yullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist expanded = null;
                expand: {
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError((String)null, currentPlaylist.id);
                        return;
                    }
                    else {
                        if (currentPlaylist == null) {
                            expanded = null;
                            break expand;
                        }
                        final Resources resources = this.getResources();
                        if (resources == null) {
                            expanded = null;
                            break expand;
                        }
                        this.playlistExpander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.tracks);
                        if (this.playlistExpander != null) {
                            final String[] stringArray = resources.getStringArray(intExtra);
                            final String[] stringArray2 = resources.getStringArray(intExtra2);
                            final String[] stringArray3 = resources.getStringArray(intExtra3);
                            final String[] stringArray4 = resources.getStringArray(intExtra4);
                            this.playlistExpander.title = currentPlaylist.title;
                            this.playlistExpander.subtitle = currentPlaylist.subtitle;
                            this.playlistExpander.description = currentPlaylist.description;
                            this.playlistExpander.options = currentPlaylist.options;
                            expanded = this.playlistExpander.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
                            break expand;
                        }
                    }
                    expanded = null;
                }
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError((String)null, playlistId);
                    return;
                }
                if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist; the shared field is replaced
                    // afterwards.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        final Intent intent4 = new Intent();
                        intent4.setAction("com.jalvelix.yullmp3.Audio472731.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent4.addCategory("android.intent.category.DEFAULT");
                        Audio472731_PlaylistManager.currentPlaylist = expanded;
                        intent4.putExtra("com.jalvelix.yullmp3.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(intent4);
                    }
                    // The expanded playlist is saved only after PLAYLIST_EXPANDED has been sent.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, stringExtra2);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError((String)null, playlistId);
                }
                return;
            }
            if ("com.jalvelix.yullmp3.Audio472731.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist as it stands when this intent is handled.
                this.savePlaylist(Audio472731_PlaylistManager.currentPlaylist, intent.getStringExtra("com.jalvelix.yullmp3.PlaylistManager.extra.FILENAME"));
                return;
            }
            if ("com.jalvelix.yullmp3.Audio472731.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation was already handled in onStartCommand; this queued copy has nothing
                // left to do.
                return;
            }
        }
    }
    
    /**
     * Runs on the main thread while onHandleIntent may be busy. Marking the serializer and
     * expander cancelled lets a running job stop, and the cancelled flag is never reset for the
     * life of this instance. The intent is still passed to super, so it is also queued.
     */
    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        if (intent != null && "com.jalvelix.yullmp3.Audio472731.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.Serializer.State.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, n, n2);
    }
}
