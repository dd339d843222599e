package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Opens the info dialog with only title and description; the other info fields are cleared.
 */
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
		Audio158744.access$5300(audio);
		Audio158744.access$5500(audio);
		audio.infoTitle = (item.title);
		audio.infoAuthor = ("");
		audio.infoLicense = ("");
		audio.infoSource = ("");
		audio.infoNotes = ("");
		audio.infoDescription = (item.description);
		Audio158744.access$5100(audio);
		audio.showingInfo = (true);
		audio.showDialog(2);
	}

}
