package com.jalvelix.yullmp3;

/**
 * Shows dialog 2 with only the item's title and path, leaving every other field empty.
 */
final class Audio472731$18 implements Runnable {
    final AudioItem item;
    final Audio472731 activity;

    Audio472731$18(final Audio472731 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        Audio472731.clearTrackInfo(this.activity);
        // Here the views are refreshed before the new values are set, unlike the TrackInfoListener
        // path, which refreshes after applying them.
        Audio472731.refreshTrackInfoViews(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audio472731.applyTrackInfo(this.activity);
        this.activity.infoDialogRequested = true;
        this.activity.showDialog(2);
    }
}
