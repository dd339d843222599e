/*
 * Opens Audio154719's info dialog without fetched info. The item's title and description fill
 * infoName and infoDescription and the other fields are cleared. updateTrackInfo applies them,
 * infoReady is set and dialog 2 opens after dialog 3 and the old menu are removed.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154719_TrackInfoFallback implements Runnable {
    private final Audio154719 outer;
    private final AudioItem trackItem;

    Audio154719_TrackInfoFallback(Audio154719 audio, AudioItem item) {
        this.outer = audio;
        this.trackItem = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.removeOptionsMenu();
        // Unlike the track-info callback, attachCreateShortcutOptionsMenu runs here before the fields are filled.
        this.outer.attachCreateShortcutOptionsMenu();
        this.outer.infoName = this.trackItem.title;
        // Leaves the same field values as a null track info.
        this.outer.infoTitle = "";
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.trackItem.description;
        this.outer.updateTrackInfo();
        // infoReady is set before showDialog(2), the same order as in the callback.
        this.outer.infoReady = true;
        this.outer.showDialog(2);
    }
}
