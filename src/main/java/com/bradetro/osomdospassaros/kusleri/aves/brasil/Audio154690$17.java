package com.bradetro.osomdospassaros.kusleri.aves.brasil;

// Referenced classes of package com.bradetro.osomdospassaros.kusleri.aves.brasil:
//            Audio154690, AudioItem, TrackInfoCallback, TrackInfo

final class Audio154690$17 implements TrackInfoCallback {
	final Audio154690 outer;
	final AudioItem item;

	Audio154690$17(final Audio154690 audio, final AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// A null trackInfo blanks artist, album and comment, so values from an earlier track never
		// linger. Notes are always cleared and the description comes from the item.
		this.outer.removeDialog(3);
		Audio154690.access$5300(this.outer);
		this.outer.infoTitle = this.item.title;

		if (trackInfo != null) {
			this.outer.infoArtist = trackInfo.artist;
			this.outer.infoAlbum = trackInfo.album;
			this.outer.infoComment = trackInfo.year;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoComment = "";
		}

		this.outer.infoNotes = "";
		this.outer.infoDescription = this.item.description;
		Audio154690.access$5100(this.outer);

		this.outer.infoDialogShown = true;
		Audio154690.access$5500(this.outer);
		this.outer.showDialog(2);
	}
}
