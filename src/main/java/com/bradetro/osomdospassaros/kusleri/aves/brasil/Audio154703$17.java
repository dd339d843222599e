package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154703$17 implements TrackInfoCallback {
    final Audio154703 activity;
    final AudioItem audioItem;

    Audio154703$17(Audio154703 audio154703, AudioItem audioItem) {
        this.activity = audio154703;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio154703.access$5300(this.activity);
        this.activity.trackTitle = this.audioItem.title;
        // Without track info, artist, album and year are cleared so values from an earlier track
        // don't show. The comment is always cleared.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackComment = "";
        this.activity.trackPath = this.audioItem.path;
        Audio154703.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        Audio154703.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
