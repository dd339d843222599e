/*
 * Fills the track-info fields of Audio158744 when metadata arrives: artist, album and year go to
 * author, license and source, or all three are blank without info. It then replaces dialog 3 with
 * dialog 2 and attaches the create-shortcut options menu.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	final Audio158744 audio;
	final AudioItem item;

	TrackInfoDialogCallback(final Audio158744 audio,final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);
		audio.removeOptionsMenu();
		audio.infoTitle = (item.title);
		if (info!=null) {
			audio.infoAuthor = (info.artist);
			audio.infoLicense = (info.album);
			audio.infoSource = (info.year);
		} else {
			audio.infoAuthor = "";
			audio.infoLicense = "";
			audio.infoSource = "";
		}
		audio.infoNotes = "";
		audio.infoDescription = (item.description);
		audio.updateTrackInfo();
		audio.showingInfo = (true);
		audio.attachCreateShortcutOptionsMenu();
		audio.showDialog(2);
	}

}
