package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Fills track fields from the fetched info, or empty strings when trackInfo is null.
 */
final class Audio154710$17 implements TrackInfoCallback {
    final Audio154710 this$0;
    final AudioItem val$item;

    Audio154710$17(Audio154710 audio154710, AudioItem audioItem) {
        this.this$0 = audio154710;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        // The reset comes before the fields are filled so it does not wipe them. trackLoaded is
        // set before refreshView runs.
        Audio154710.resetTrackState(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.artist = trackInfo.artist;
            this.this$0.album = trackInfo.album;
            this.this$0.genre = trackInfo.genre;
        } else {
            this.this$0.artist = "";
            this.this$0.album = "";
            this.this$0.genre = "";
        }
        this.this$0.comment = "";
        this.this$0.trackNumber = this.val$item.path;
        Audio154710.applyTrackInfo(this.this$0);
        this.this$0.trackLoaded = true;
        Audio154710.refreshView(this.this$0);
        this.this$0.showDialog(2);
    }
}
