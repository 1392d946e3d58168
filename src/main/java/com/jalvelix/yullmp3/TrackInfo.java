package com.jalvelix.yullmp3;

/**
 * The tags read off a track's file. A tag the file does not have is null.
 */
final class TrackInfo
{
    final String artist;
    final String album;
    final String genre;

    TrackInfo(final String artist, final String album, final String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
