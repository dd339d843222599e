package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154703$18 implements Runnable {
    final AudioItem audioItem;
    final Audio154703 activity;

    Audio154703$18(Audio154703 audio154703, AudioItem audioItem) {
        this.activity = audio154703;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio154703.access$5300(this.activity);
        Audio154703.access$5500(this.activity);
        this.activity.trackTitle = this.audioItem.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackPath = this.audioItem.path;
        Audio154703.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
