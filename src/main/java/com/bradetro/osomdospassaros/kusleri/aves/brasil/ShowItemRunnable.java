package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class ShowItemRunnable implements Runnable {
    final Audio154702 audio;
    final AudioItem item;

    ShowItemRunnable(Audio154702 audio, AudioItem it) {
        this.audio = audio;
        this.item = it;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio154702.access$5300(this.audio);
        Audio154702.access$5500(this.audio);

        this.audio.trackTitle = item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackGenre = "";
        this.audio.trackPath = item.path;

        Audio154702.access$5100(this.audio);

        audio.showingTrackDetails = true;
        this.audio.showDialog(2);
    }
}
