/*
 * Applies a track-info lookup to one Audio154697 item. It closes dialog 3 and clears the menu with
 * clearTrackInfo. Title and description come from the item, and artist, album and genre come from
 * the info or are set to empty strings. It then runs applyTrackInfo and updatePlayer before
 * opening dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154697_TrackInfoCallback implements TrackInfoCallback {
    final Audio154697 audio;
    final AudioItem item;

    Audio154697_TrackInfoCallback(Audio154697 screen, AudioItem audioItem) 
    {
    	audio = screen;
    	item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio154697.clearTrackInfo(audio);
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
        // infoNotes is emptied on both branches, so notes from an earlier item do not remain.
        audio.infoNotes = "";
        audio.infoDescription = item.description;
        Audio154697.applyTrackInfo(audio);
        // The flag is set before updatePlayer so the player update sees the info as shown.
        audio.trackInfoShown = true;
        Audio154697.updatePlayer(audio);
        audio.showDialog(2);
    }
}
