package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Fills the info fields from the item alone, with no track info. Unlike Audio154701$17,
 * access$5500 runs here before the fields are set.
 */
final class Audio154701$18
    implements Runnable
{
	
	Audio154701$18(Audio154701 audio154701 , AudioItem audioitem ) {
        super();
        outer = audio154701;
        item = audioitem;

	}


	final Audio154701 outer;

    final AudioItem item;

	@Override
	public final void run() {
	    outer.removeDialog(3);
	    Audio154701.access$5300(outer);
	    Audio154701.access$5500(outer);
	    outer.infoTitle = item.title;
	    outer.infoAuthor = "";
	    outer.infoLocation = "";
	    outer.infoLicense = "";
	    outer.infoNotes = "";
	    outer.infoDescription = item.description;
	    Audio154701.access$5100(outer);
	    outer.infoDialogRequested = true;
	    outer.showDialog(2);
	}

}
