package com.jalvelix.yullmp3;

/**
 * One track of a playlist. The path is a local file path or an http URI; description and type are what expansion
 * gives the track.
 */
final class AudioItem
{
    final String title;
    final String path;
    final String description;
    final String type;

    AudioItem(final String title, final String path, final String description, final String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
