/*
 * Item-only counterpart of the track-info callback for Audio154701. Title and description come
 * from the item, and author, location, license and notes are emptied. Then updateTrackInfo runs,
 * infoDialogRequested is set and dialog 2 is shown.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Fills the info fields from the item alone, with no track info. Unlike Audio154701_TrackInfoCallback,
 * attachCreateShortcutOptionsMenu runs here before the fields are set.
 */
final class Audio154701_TrackInfoFallback
    implements Runnable
{
	
	Audio154701_TrackInfoFallback(Audio154701 audio154701 , AudioItem audioitem ) {
        super();
        outer = audio154701;
        item = audioitem;

	}


	final Audio154701 outer;

    final AudioItem item;

	@Override
	public final void run() {
	    outer.removeDialog(3);
	    outer.removeOptionsMenu();
	    outer.attachCreateShortcutOptionsMenu();
	    outer.infoTitle = item.title;
	    outer.infoAuthor = "";
	    outer.infoLocation = "";
	    outer.infoLicense = "";
	    outer.infoNotes = "";
	    outer.infoDescription = item.description;
	    outer.updateTrackInfo();
	    outer.infoDialogRequested = true;
	    outer.showDialog(2);
	}

}
