/*
 * Shows track info for one Audio154690 item when no TrackInfo is available. Every fetched field
 * becomes empty, and title and description come from the item. Then updateTrackInfo() runs and
 * dialog 2 opens.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154690_TrackInfoFallback implements Runnable {
	final Audio154690 outer;
	final AudioItem item;

	Audio154690_TrackInfoFallback(final Audio154690 audio, final AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.removeOptionsMenu();        	
		// The create-shortcut menu is attached before the fields are set, the reverse of the
		// callback's order.
		this.outer.attachCreateShortcutOptionsMenu();
		this.outer.infoTitle = this.item.title;        	
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoComment = "";
		this.outer.infoNotes = "";        	
		this.outer.infoDescription = this.item.description;
		this.outer.updateTrackInfo();        	
		this.outer.infoDialogShown = true;
		this.outer.showDialog(2);        	
	}
}
