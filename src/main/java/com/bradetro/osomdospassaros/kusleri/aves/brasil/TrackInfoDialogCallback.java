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
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		Audio158744.access$5300(audio);
		audio.infoTitle = (item.title);
		// With null info, author, license and source are set empty, so the dialog still opens with
		// title and description.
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
		Audio158744.access$5100(audio);
		audio.showingInfo = (true);
		Audio158744.access$5500(audio);
		audio.showDialog(2);
	}

}
