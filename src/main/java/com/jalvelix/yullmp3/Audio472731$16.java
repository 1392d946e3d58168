package com.jalvelix.yullmp3;

/**
 * Receives the result of loading one track for the activity; a loaded track is handed back to the
 * activity together with the item it was requested for.
 */
final class Audio472731$16 implements TrackLoader.Listener {
    final AudioItem item;
    final Audio472731 activity;

    Audio472731$16(final Audio472731 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onLoaded(final LoadedTrack track) {
        Audio472731.onTrackLoaded(this.activity, this.item, track);
    }

    @Override
    public void onError(final String message, final int code) {
        // Only codes -3 and -1 record the message on the activity; every other error code is
        // ignored here.
        if (code == -3 || code == -1) {
            this.activity.errorMessage = message;
        }
    }
}
