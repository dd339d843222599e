/*
 * Leaves Audio154714 in the same state as the track-info callback given null info. The item's
 * title and path fill the fields, the rest are empty, showingTrackInfo is set and dialog 2 opens.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Shows the item's title and path with empty metadata, setting the same owner fields as the
 * track-info callback.
 */
final class Audio154714_TrackInfoFallback implements Runnable {
	final Audio154714 owner;
	final AudioItem item;

	Audio154714_TrackInfoFallback(Audio154714 activity, AudioItem item)
	{
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.removeOptionsMenu();
		// Here the shortcut menu is attached before the fields are filled, whereas the callback
		// attaches it after updateTrackInfo.
		this.owner.attachCreateShortcutOptionsMenu();
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoYear = "";
		this.owner.infoComment = "";
		this.owner.infoPath = this.item.path;
		this.owner.updateTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
