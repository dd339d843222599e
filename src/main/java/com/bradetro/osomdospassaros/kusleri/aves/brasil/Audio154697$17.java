package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154697$17 implements com.bradetro.osomdospassaros.kusleri.aves.brasil.TrackInfoCallback {
    final com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio154697 audio;
    final com.bradetro.osomdospassaros.kusleri.aves.brasil.AudioItem item;

    Audio154697$17(Audio154697 a, AudioItem i) 
    {
    	audio = a;
    	item = i;
    }

    @Override
    public final void onTrackInfo(final com.bradetro.osomdospassaros.kusleri.aves.brasil.TrackInfo trackInfo) {
        audio.removeDialog(3);
        com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio154697.clearTrackInfo(audio);
        audio.infoTitle = item.title;
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoNotes = "";
        audio.infoDescription = item.description;
        com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio154697.applyTrackInfo(audio);
        // The flag is set before updatePlayer so the player update sees the info as shown.
        audio.trackInfoShown = true;
        com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio154697.updatePlayer(audio);
        audio.showDialog(2);
    }
}
