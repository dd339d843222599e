/*
 * Fills the Audio154698 screen's track fields for one item and then opens dialog 2. Title and
 * description always come from the item, and artist, album and genre come from trackInfo when it
 * is present. The comment is always cleared. The options menu is removed before the fields change,
 * and the shortcut menu is attached only after updateTrackInfo has run.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Track-info callback for one item. A null trackInfo leaves artist, album and genre empty rather
 * than null.
 */
final class Audio154698_TrackInfoCallback implements TrackInfoCallback {
    final Audio154698 outer;
    final AudioItem item;

    Audio154698_TrackInfoCallback(Audio154698 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.removeOptionsMenu();
        this.outer.trackTitle = this.item.title;
        if(trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackGenre = trackInfo.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }

        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;
        // All track fields are assigned before updateTrackInfo and showDialog(2) run, so both see the
        // values for this item.
        this.outer.updateTrackInfo();
        // showTrackInfo becomes true on every call, whether trackInfo was null or not.
        this.outer.showTrackInfo = true;
        this.outer.attachCreateShortcutOptionsMenu();
        this.outer.showDialog(2);
    }
}
