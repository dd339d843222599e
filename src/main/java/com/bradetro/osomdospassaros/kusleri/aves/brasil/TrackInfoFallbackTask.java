package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Fills the same dialog fields as TrackInfoLoadedCallback with artist, album and year always
 * blank. Unlike that callback, it calls attachCreateShortcutOptionsMenu before filling the fields.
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
        audio.removeOptionsMenu();
        audio.attachCreateShortcutOptionsMenu();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoFile = item.path;
        audio.updateTrackInfo();
        audio.showingInfoDialog = true;
        audio.showDialog(2);
    }
}
