package com.jalvelix.yullmp3;

import android.media.MediaPlayer;

/**
 * A track ready to play: a prepared player on the track's local file.
 */
final class LoadedTrack
{
    final MediaPlayer player;
    final String path;

    LoadedTrack(final MediaPlayer player, final String path) {
        this.player = player;
        this.path = path;
    }
}
