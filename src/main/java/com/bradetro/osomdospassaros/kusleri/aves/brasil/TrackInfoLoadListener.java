package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class TrackInfoLoadListener implements TrackInfoCallback {
    final Audio154702 audio;
    final AudioItem item;

    TrackInfoLoadListener(Audio154702 audio, AudioItem it) {
        this.audio = audio;
        this.item = it;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        audio.removeDialog(3);
        Audio154702.access$5300(this.audio);
        audio.trackTitle = item.title;

        if (ti != null) {
            this.audio.trackArtist = ti.artist;
            this.audio.trackAlbum = ti.album;
            this.audio.trackYear = ti.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }

        this.audio.trackGenre = "";
        this.audio.trackPath = item.path;

        // Runs after all track fields are set, before the details flag and dialog 2.
        Audio154702.access$5100(this.audio);

        audio.showingTrackDetails = true;

        Audio154702.access$5500(this.audio);

        this.audio.showDialog(2);
    }
}
