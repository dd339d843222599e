/*
 * Shows the track-info dialog with only the item's title and description, blanking author,
 * license, source and notes. Unlike TrackInfoDialogCallback, it attaches the options menu before
 * it fills the fields.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class TrackInfoDialogRunnable implements Runnable {
	final Audio158744 audio;
	final AudioItem item;

	TrackInfoDialogRunnable(final Audio158744 audio,final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.removeOptionsMenu();
		audio.attachCreateShortcutOptionsMenu();
		audio.infoTitle = (item.title);
		audio.infoAuthor = ("");
		audio.infoLicense = ("");
		audio.infoSource = ("");
		audio.infoNotes = ("");
		audio.infoDescription = (item.description);
		audio.updateTrackInfo();
		audio.showingInfo = (true);
		audio.showDialog(2);
	}

}
