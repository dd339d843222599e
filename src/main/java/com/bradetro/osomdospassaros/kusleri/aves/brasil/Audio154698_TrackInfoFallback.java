/*
 * Shows track details for one item on the Audio154698 screen without any track info. It removes
 * dialog 3, swaps the options menu, fills the track fields from the item, refreshes them and shows
 * dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Same result as a null trackInfo: only title and description come from the item, and the other
 * fields are blanked.
 */
final class Audio154698_TrackInfoFallback implements Runnable {
    final Audio154698 outer;
    final AudioItem item;

    Audio154698_TrackInfoFallback(Audio154698 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.removeOptionsMenu();
        // Here the shortcut menu is attached before the fields change, whereas the track-info
        // callback attaches it after updateTrackInfo.
        this.outer.attachCreateShortcutOptionsMenu();
        // Assigned before updateTrackInfo and showDialog(2).
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;
        this.outer.updateTrackInfo();
        this.outer.showTrackInfo = true;
        this.outer.showDialog(2);
    }
}
