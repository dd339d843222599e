/*
 * Applies a track-info lookup result to Audio154710 through its static helpers. Dialog 3 and the
 * options menu go first, then the fields are filled and applyTrackInfo() pushes them to the
 * display. The shortcut menu and dialog 2 follow.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Fills track fields from the fetched info, or empty strings when trackInfo is null.
 */
final class Audio154710_TrackInfoCallback implements TrackInfoCallback {
    final Audio154710 owner;
    final AudioItem item;

    Audio154710_TrackInfoCallback(Audio154710 audio154710, AudioItem audioItem) {
        this.owner = audio154710;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        // The reset comes before the fields are filled so it does not wipe them. trackLoaded is
        // set before refreshView runs.
        Audio154710.resetTrackState(this.owner);
        this.owner.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.artist = trackInfo.artist;
            this.owner.album = trackInfo.album;
            this.owner.genre = trackInfo.genre;
        } else {
            this.owner.artist = "";
            this.owner.album = "";
            this.owner.genre = "";
        }
        // Blanked on every call.
        this.owner.comment = "";
        // trackNumber takes the item path, and applyTrackInfo() sends it as the fifth display
        // value.
        this.owner.trackNumber = this.item.path;
        Audio154710.applyTrackInfo(this.owner);
        this.owner.trackLoaded = true;
        Audio154710.refreshView(this.owner);
        this.owner.showDialog(2);
    }
}
