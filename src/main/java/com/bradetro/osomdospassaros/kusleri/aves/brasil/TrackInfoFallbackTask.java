package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Fills the same dialog fields as TrackInfoLoadedCallback with artist, album and year always
 * blank. Unlike that callback, it calls access$4800 before filling the fields.
 */
final class TrackInfoFallbackTask implements Runnable {

    private final Audio154713 audio;
    private final AudioItem item;

    TrackInfoFallbackTask(Audio154713 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        Audio154713.access$4600(audio);
        Audio154713.access$4800(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoFile = item.path;
        Audio154713.access$4400(audio);
        audio.showingInfoDialog = true;
        audio.showDialog(2);
    }
}
