/*
 * Fills the track info fields of the given Audio154716 from the item alone, with artist, track,
 * album and notes left empty. It then marks the info ready and swaps dialog 3 for dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class EmptyTrackInfoRunnable implements Runnable {
	final Audio154716 audio;
    final AudioItem item;

    EmptyTrackInfoRunnable(Audio154716 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
    	audio.removeDialog(3);
    	audio.removeTrackInfoListener();
    	audio.refreshTrackInfoViews();
    	audio.infoTitle = item.title;
    	audio.infoArtist = "";
    	audio.infoTrack = "";
    	audio.infoAlbum = "";
    	audio.infoNotes = "";
    	audio.infoDescription = item.description;
    	audio.updateTrackItem();
    	audio.trackInfoReady = true;
    	audio.showDialog(2);
    }
}
