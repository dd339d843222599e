/*
 * Maps one item's track info onto the Audio154701 screen's info fields and then shows dialog 2.
 * trackInfo's artist, album and year fill author, location and license, while the title comes from
 * the item. Dialog 3 and the options menu are removed first. The shortcut menu is attached after
 * updateTrackInfo, and infoDialogRequested is set before dialog 2 opens.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Track-info callback for one item. Notes and description never come from the track info; they are
 * reset or taken from the item.
 */
final class Audio154701_TrackInfoCallback
    implements TrackInfoCallback
{
	Audio154701_TrackInfoCallback(Audio154701 audio154701 , AudioItem audioitem ) {
        super();
        outer = audio154701;
        item = audioitem;

	}

	final Audio154701 outer;

    final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo  ) {
	    outer.removeDialog(3);
	    outer.removeOptionsMenu();
	    outer.infoTitle = item.title;
	    // A null result blanks author, location and license, so values from an earlier track do
	    // not remain.
	    if (trackinfo != null)
	    {
	        outer.infoAuthor = trackinfo.artist;
	        outer.infoLocation = trackinfo.album;
	        outer.infoLicense = trackinfo.year;
	    } else
	    {
	        outer.infoAuthor = "";
	        outer.infoLocation = "";
	        outer.infoLicense = "";
	    }
	    outer.infoNotes = "";
	    outer.infoDescription = item.description;
	    outer.updateTrackInfo();
	    outer.infoDialogRequested = true;
	    outer.attachCreateShortcutOptionsMenu();
	    outer.showDialog(2);
	}

}
