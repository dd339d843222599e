/*
 * Track-info handler for one Audio154690 item. It closes dialog 3, replaces the options menu with
 * the create-shortcut one and fills the info fields. It then calls updateTrackInfo(), flags
 * infoDialogShown and opens dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154690_TrackInfoCallback implements TrackInfoCallback {
	final Audio154690 outer;
	final AudioItem item;

	Audio154690_TrackInfoCallback(final Audio154690 audio, final AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// A null trackInfo blanks artist, album and comment, so values from an earlier track never
		// linger. Notes are always cleared and the description comes from the item.
		this.outer.removeDialog(3);
		this.outer.removeOptionsMenu();
		this.outer.infoTitle = this.item.title;

		if (trackInfo != null) {
			this.outer.infoArtist = trackInfo.artist;
			this.outer.infoAlbum = trackInfo.album;
			// The year is kept in infoComment, the field that updateTrackInfo() sends as its
			// fourth argument.
			this.outer.infoComment = trackInfo.year;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoComment = "";
		}

		this.outer.infoNotes = "";
		this.outer.infoDescription = this.item.description;
		this.outer.updateTrackInfo();

		this.outer.infoDialogShown = true;
		// The menu removed at the top is replaced here, just before dialog 2 opens.
		this.outer.attachCreateShortcutOptionsMenu();
		this.outer.showDialog(2);
	}
}
