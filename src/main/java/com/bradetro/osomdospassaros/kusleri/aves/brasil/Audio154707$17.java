package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154707$17 implements TrackInfoCallback {
    final Audio154707 audio;
    final AudioItem item;

    Audio154707$17(Audio154707 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Title and URL always come from the item. Without track info, artist, album and genre are
        // cleared to empty strings.
        audio.removeDialog(3);
        Audio154707.access$5300(audio);
        audio.trackTitle = item.title;
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackGenre = trackInfo.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        // The comment is always cleared, whatever the track info holds.
        audio.trackComment = "";
        audio.trackUrl = item.path;

        Audio154707.access$5100(audio);
        audio.savePending = true;

        Audio154707.access$5500(audio);
        // Called after all track fields and savePending are set.
        audio.showDialog(2);
    }
}
