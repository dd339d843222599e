package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Fills the owner's track-info fields for one item and shows dialog 2. Dialog 3 is removed first.
 */
final class Audio154714$17 implements TrackInfoCallback {
	final Audio154714 owner;
	final AudioItem val$item;

	Audio154714$17(Audio154714 activity, AudioItem item)
	{
		this.owner = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		Audio154714.access$5300(this.owner);
		this.owner.infoTitle = this.val$item.title;
		// With no info, artist, album and year become empty strings, so they are never null.
		if (info != null) {
			this.owner.infoArtist = info.artist;
			this.owner.infoAlbum = info.album;
			this.owner.infoYear = info.year;
		} else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoYear  = "";
		}
		this.owner.infoComment = "";
		this.owner.infoPath = this.val$item.path;
		Audio154714.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		Audio154714.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
