package com.jalvelix.yullmp3;

/**
 * Fills the activity's track-info fields for one item and then shows dialog 2.
 */
final class Audio472731$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio472731 activity;

    Audio472731$17(final Audio472731 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never on screen together.
        this.activity.removeDialog(3);
        Audio472731.clearTrackInfo(this.activity);
        this.activity.infoTitle = this.item.title;
        // With no info, artist, album and genre become empty strings, so the views never get null.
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
        // The comment is cleared in both branches.
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audio472731.applyTrackInfo(this.activity);
        this.activity.infoDialogRequested = true;
        Audio472731.refreshTrackInfoViews(this.activity);
        this.activity.showDialog(2);
    }
}
