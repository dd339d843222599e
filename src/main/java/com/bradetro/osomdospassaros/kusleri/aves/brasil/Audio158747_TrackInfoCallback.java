/*
 * Fills Audio158747's info fields from a fetched TrackInfo, mapping artist to infoAuthor, album to
 * infoSource and year to infoLicense. It then refreshes the view, sets infoReady and reattaches
 * the shortcut menu before dialog 2 opens.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio158747_TrackInfoCallback implements TrackInfoCallback {


	Audio158747_TrackInfoCallback(Audio158747 audio158747, AudioItem audioitem)
	{
		owner = audio158747;
		item = audioitem;

	}

	/**
	 * Null track info leaves author, source and license empty. Dialog 3 is removed before dialog 2
	 * is shown with the collected fields.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.removeOptionsMenu();
		owner.infoTitle = item.title;
		if (trackinfo != null)
		{
			owner.infoAuthor = trackinfo.artist;
			owner.infoSource = trackinfo.album;
			owner.infoLicense = trackinfo.year;
		} else
		{
			owner.infoAuthor = "";
			owner.infoSource = "";
			owner.infoLicense = "";
		}
		// infoNote is cleared every time, even when info is present.
		owner.infoNote = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfo();
		owner.infoReady = true;
		owner.attachCreateShortcutOptionsMenu();
		owner.showDialog(2);
	}


	final Audio158747 owner;
	final AudioItem item;
}
