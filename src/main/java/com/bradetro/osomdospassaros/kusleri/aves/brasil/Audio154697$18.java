package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154697$18 implements Runnable {
    final com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio154697 audio;
    final AudioItem item;

    Audio154697$18(Audio154697 a, AudioItem i) 
    {
    	audio = a;
    	item = i;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio154697.clearTrackInfo(audio);
        com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio154697.updatePlayer(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoNotes = "";
        audio.infoDescription = item.description;
        com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio154697.applyTrackInfo(audio);
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
