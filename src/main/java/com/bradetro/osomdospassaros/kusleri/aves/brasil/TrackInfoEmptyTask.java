/*
 * Opens dialog 2 for an item when no tags are available, filling the name and path from the item
 * and blanking the tag fields. Here prepareTrackInfoDialog runs before the fields are set, whereas
 * TrackInfoLoadTask calls it after applyTrackInfo.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class TrackInfoEmptyTask implements Runnable {
    final Audio154717 outer;
    final AudioItem item;

    TrackInfoEmptyTask(Audio154717 audio154717, AudioItem item) {
        this.outer = audio154717;
        this.item = item;
    }

    @Override
    public final void run() {
        // Used when no track info is available. Only the name and path come from the item, and all
        // other fields are empty.
        outer.removeDialog(3);
        Audio154717.clearTrackInfo(outer);
        Audio154717.prepareTrackInfoDialog(outer);
        outer.trackName = item.title;
        outer.artist = "";
        outer.album = "";
        outer.year = "";
        outer.genre = "";
        outer.trackPath = item.path;
        Audio154717.applyTrackInfo(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
