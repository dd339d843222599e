/*
 * Applies loaded track info to the given Audio154716. It removes dialog 3 and the listener, takes
 * the title and description from the item and the artist, track and album from the result, then
 * marks the info ready, refreshes the views and shows dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class TrackInfoLoadedListener implements TrackInfoCallback {
    
	final Audio154716 audio;
    final AudioItem item;

    TrackInfoLoadedListener(Audio154716 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	
    	audio.removeDialog(3);
    	
    	audio.removeTrackInfoListener();
    	audio.infoTitle = item.title;
    	// A null result leaves artist, track and album empty, as EmptyTrackInfoRunnable does.
    	if (trackInfo != null) {
    		audio.infoArtist = trackInfo.artist;
    		audio.infoTrack = trackInfo.track;
    		audio.infoAlbum = trackInfo.album;
    	} else {
    		audio.infoArtist = "";
    		audio.infoTrack = "";
    		audio.infoAlbum = "";
    	}
    	audio.infoNotes = "";
    	audio.infoDescription = item.description;
    	audio.updateTrackItem();
    	audio.trackInfoReady = true;
    	audio.refreshTrackInfoViews();
    	audio.showDialog(2);
    }
}
