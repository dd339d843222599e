/*
 * Shows the Audio154699 details dialog for one item without track info. Only title and file come
 * from the item, and every other text field is emptied.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/*package*/ final class Audio154699_TrackInfoFallback implements Runnable {
	final Audio154699 audio;
	final /*package*/ AudioItem item;

	/*package*/ Audio154699_TrackInfoFallback(Audio154699 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		audio.clearTrackInfo();

		// stopLoading reattaches the shortcut menu here before the fields are set, while the
		// callback calls it after applyTrackInfo.
		audio.stopLoading();

		audio.currentTitle = item.title;
		audio.currentArtist = "";
		audio.currentAlbum = "";
		audio.currentDetails = "";
		audio.currentComment = "";
		audio.currentFile = item.path;
		audio.applyTrackInfo();
		audio.infoShown = true;

		audio.showDialog(2);
	}
}
