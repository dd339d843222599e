package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154719$18 implements Runnable {
    private final Audio154719 outer;
    private final AudioItem trackItem;

    Audio154719$18(Audio154719 audio, AudioItem item) {
        this.outer = audio;
        this.trackItem = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio154719.access$5300(this.outer);
        // Unlike the track-info callback, access$5500 runs here before the fields are filled.
        Audio154719.access$5500(this.outer);
        this.outer.infoName = this.trackItem.title;
        // Leaves the same field values as a null track info.
        this.outer.infoTitle = "";
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.trackItem.description;
        Audio154719.access$5100(this.outer);
        this.outer.infoReady = true;
        this.outer.showDialog(2);
    }
}
