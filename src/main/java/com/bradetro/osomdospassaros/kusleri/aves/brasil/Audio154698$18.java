package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Same result as a null trackInfo: only title and description come from the item, and the other
 * fields are blanked.
 */
final class Audio154698$18 implements Runnable {
    final Audio154698 outer;
    final AudioItem item;

    Audio154698$18(Audio154698 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio154698.access$5300(this.outer);
        Audio154698.access$5500(this.outer);
        // Assigned before access$5100 and showDialog(2).
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;
        Audio154698.access$5100(this.outer);
        this.outer.showTrackInfo = true;
        this.outer.showDialog(2);
    }
}
