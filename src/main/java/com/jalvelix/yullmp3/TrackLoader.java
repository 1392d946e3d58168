package com.jalvelix.yullmp3;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

/**
 * Finds a track's local file and prepares a player on it, or reads its tags. A local path is its own file; the file
 * of an http URI is the one the audio cache holds for it, and a URI not yet cached is handed to the cache to
 * download.
 */
final class TrackLoader
{
    /**
     * Error codes: -1 for a missing file, -2 for a track whose download was requested instead, -3 for a file the
     * player cannot open.
     */
    interface Listener
    {
        void onLoaded(LoadedTrack track);

        void onError(String message, int code);
    }

    private final Context context;
    private final AudioCacheService cache;

    /**
     * The cache is null until the activity is bound to it; URIs are then never found.
     */
    TrackLoader(final Context context, final AudioCacheService cache) {
        this.context = context;
        this.cache = cache;
    }

    /**
     * Returns the track's local file, or null for a URI that is not cached.
     */
    String findFile(final AudioItem item) {
        final Uri uri = Uri.parse(item.path);
        if (uri.getScheme() == null) {
            return item.path;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (this.cache != null && this.cache.isItemCached(item.path)) {
            return this.cache.getItemPath(item.path);
        }
        return null;
    }

    /**
     * Reports to the listener on the calling thread.
     */
    void load(final AudioItem item, final Listener listener) {
        final String file = this.findFile(item);
        if (file == null) {
            if (this.cache != null) {
                this.cache.downloadSimple(item.path);
            }
            listener.onError(this.context.getString(R.string.track_downloading, item.title), -2);
            return;
        }
        if (!new File(file).exists()) {
            listener.onError(this.context.getString(R.string.track_file_not_found, file), -1);
            return;
        }
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(file);
            player.prepare();
        }
        catch (IOException | RuntimeException ex) {
            player.release();
            listener.onError(this.context.getString(R.string.unable_to_play_track, item.title), -3);
            return;
        }
        listener.onLoaded(new LoadedTrack(player, file));
    }

    /**
     * A track with no local file runs noFile at once; otherwise the tags are read off the UI thread and reach the
     * listener, or unreadable when the file cannot be read, back on the UI thread.
     */
    void readInfo(final AudioItem item, final TrackInfoListener listener, final Runnable noFile, final Runnable unreadable) {
        final String file = this.findFile(item);
        if (file == null) {
            noFile.run();
            return;
        }
        new InfoTask(listener, unreadable).execute(file);
    }

    @SuppressWarnings("deprecation")
    private static final class InfoTask extends AsyncTask<String, Void, TrackInfo>
    {
        private final TrackInfoListener listener;
        private final Runnable unreadable;
        // Written in doInBackground and read in onPostExecute, which AsyncTask orders.
        private boolean failed;

        InfoTask(final TrackInfoListener listener, final Runnable unreadable) {
            this.listener = listener;
            this.unreadable = unreadable;
        }

        @Override
        protected TrackInfo doInBackground(final String... files) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(files[0]);
                final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                if (artist == null && album == null && genre == null) {
                    return null;
                }
                return new TrackInfo(artist, album, genre);
            }
            catch (RuntimeException ex) {
                this.failed = true;
                return null;
            }
            finally {
                try {
                    retriever.release();
                }
                catch (IOException ex) {
                    // Nothing is left to free.
                }
            }
        }

        @Override
        protected void onPostExecute(final TrackInfo info) {
            if (this.failed) {
                this.unreadable.run();
            }
            else {
                this.listener.onTrackInfo(info);
            }
        }
    }
}
