/*
 * Puts Audio158747 into the same info state as the callback given null info. The one difference is
 * that the shortcut menu is reattached before the fields are filled, not after.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio158747_TrackInfoFallback implements Runnable {

	Audio158747_TrackInfoFallback(Audio158747 audio158747, AudioItem audioitem)
	{
		owner = audio158747;
		item = audioitem;

	}

	/**
	 * Fallback with no track info: title and description come from the item, and author, source,
	 * license and note stay empty.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.removeOptionsMenu();
		owner.attachCreateShortcutOptionsMenu();
		owner.infoTitle = item.title;
		owner.infoAuthor = "";
		owner.infoSource = "";
		owner.infoLicense = "";
		owner.infoNote = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfo();
		owner.infoReady = true;
		owner.showDialog(2);
	}

	final Audio158747 owner;
	final AudioItem item;
}
