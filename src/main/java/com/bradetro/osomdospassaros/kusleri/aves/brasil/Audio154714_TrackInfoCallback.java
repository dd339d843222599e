/*
 * Turns a fetched TrackInfo into Audio154714's info dialog. It clears dialog 3 and the menu,
 * copies the item's title and path plus the info's artist, album and year into the screen's
 * fields, and applies them with updateTrackInfo. It then sets showingTrackInfo, reattaches the
 * shortcut menu and opens dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Fills the owner's track-info fields for one item and shows dialog 2. Dialog 3 is removed first.
 */
final class Audio154714_TrackInfoCallback implements TrackInfoCallback {
	final Audio154714 owner;
	final AudioItem item;

	Audio154714_TrackInfoCallback(Audio154714 activity, AudioItem item)
	{
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		this.owner.removeOptionsMenu();
		this.owner.infoTitle = this.item.title;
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
		// infoComment is cleared even when info is present, so an earlier comment never carries
		// over.
		this.owner.infoComment = "";
		this.owner.infoPath = this.item.path;
		this.owner.updateTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.attachCreateShortcutOptionsMenu();
		this.owner.showDialog(2);
	}
}
