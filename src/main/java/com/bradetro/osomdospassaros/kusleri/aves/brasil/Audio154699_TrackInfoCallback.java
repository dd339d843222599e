/*
 * Fills the Audio154699 screen's current* fields for one item and then shows dialog 2. Title and
 * file come from the item. Artist, album and details come from trackInfo's artist, album and year,
 * and become empty strings when trackInfo is null.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/*package*/ final class Audio154699_TrackInfoCallback implements TrackInfoCallback {
	final Audio154699 audio;
	final /*package*/ AudioItem item;

	/*package*/ Audio154699_TrackInfoCallback(Audio154699 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);

		audio.clearTrackInfo();

		audio.currentTitle = item.title;
		if (trackInfo != null) {
			audio.currentArtist = trackInfo.artist;
			audio.currentAlbum = trackInfo.album;
			audio.currentDetails = trackInfo.year;
		} else {
			audio.currentArtist = "";
			audio.currentAlbum = "";
			audio.currentDetails = "";
		}
		audio.currentComment = "";
		audio.currentFile = item.path;
		audio.applyTrackInfo();
		audio.infoShown = true;

		audio.stopLoading();

		audio.showDialog(2);
	}
}
