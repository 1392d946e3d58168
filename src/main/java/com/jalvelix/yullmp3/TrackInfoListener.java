package com.jalvelix.yullmp3;

/**
 * Receives a track's tags on the UI thread; null when the file has none of them.
 */
interface TrackInfoListener
{
    void onTrackInfo(TrackInfo info);
}
