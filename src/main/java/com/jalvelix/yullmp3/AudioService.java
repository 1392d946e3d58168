package com.jalvelix.yullmp3;

/**
 * Receives the playlists that Audio472731_PlaylistManager loads and expands, and keeps the last one handed to it.
 * No player is built here; the activity plays tracks through TrackLoader.
 */
final class AudioService
{
    /**
     * Written on the manager's worker thread and read elsewhere, hence volatile.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(final Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(final Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
