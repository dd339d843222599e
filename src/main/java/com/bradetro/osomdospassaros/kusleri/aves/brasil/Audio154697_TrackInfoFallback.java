/*
 * Shows track info for one Audio154697 item when no info was fetched: artist, album, genre and
 * notes become empty before applyTrackInfo runs and dialog 2 opens.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154697_TrackInfoFallback implements Runnable {
    final Audio154697 audio;
    final AudioItem item;

    Audio154697_TrackInfoFallback(Audio154697 screen, AudioItem audioItem) 
    {
    	audio = screen;
    	item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio154697.clearTrackInfo(audio);
        // updatePlayer runs here before the fields are set, unlike in the callback.
        Audio154697.updatePlayer(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoNotes = "";
        audio.infoDescription = item.description;
        Audio154697.applyTrackInfo(audio);
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
