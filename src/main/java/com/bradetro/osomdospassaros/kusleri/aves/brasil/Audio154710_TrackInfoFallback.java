/*
 * Displays Audio154710's bound item with only title and path filled. It then sets trackLoaded and
 * opens dialog 2, as the callback does for null info.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Fallback with empty metadata. Unlike the callback path, refreshView runs right after the reset,
 * before the fields below are filled.
 */
final class Audio154710_TrackInfoFallback implements Runnable {
    final Audio154710 owner;
    final AudioItem item;

    Audio154710_TrackInfoFallback(Audio154710 audio154710, AudioItem audioItem) {
        this.owner = audio154710;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio154710.resetTrackState(this.owner);
        Audio154710.refreshView(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.artist = "";
        this.owner.album = "";
        this.owner.genre = "";
        this.owner.comment = "";
        // The path goes into trackNumber, which applyTrackInfo() sends as the fifth display value.
        this.owner.trackNumber = this.item.path;
        Audio154710.applyTrackInfo(this.owner);
        // Set after the display update, matching the callback.
        this.owner.trackLoaded = true;
        this.owner.showDialog(2);
    }
}
