/*
 * Fills Audio154717's track-info fields from a TrackInfo and opens dialog 2. A null TrackInfo
 * gives blank artist, album and year. Genre is always blanked, even when the TrackInfo carries
 * one.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class TrackInfoLoadTask implements TrackInfoCallback {
    final Audio154717 outer;
    final AudioItem item;

    TrackInfoLoadTask(Audio154717 audio154717, AudioItem item) {
        this.outer = audio154717;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Every field is filled before applyTrackInfo and the dialog. trackInfoReady is set before
        // showDialog.
        outer.removeDialog(3);
        Audio154717.clearTrackInfo(outer);
        outer.trackName = item.title;
        // A file tagged with only an album gives empty artist and year here, since TrackInfo.read
        // turns each missing tag into an empty string.
        if (trackInfo != null) {
            outer.artist = trackInfo.artist;
            outer.album = trackInfo.album;
            outer.year = trackInfo.year;
        } else {
            outer.artist = "";
            outer.album = "";
            outer.year = "";
        }
        outer.genre = "";
        outer.trackPath = item.path;
        Audio154717.applyTrackInfo(outer);
        outer.trackInfoReady = true;
        Audio154717.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
