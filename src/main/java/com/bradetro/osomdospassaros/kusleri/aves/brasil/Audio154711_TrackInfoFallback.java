/*
 * Fills Audio154711's fields from the bound item alone when no track info is applied. It then
 * updates the display, sets infoLoaded and opens dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154711_TrackInfoFallback
	implements Runnable
{
	final Audio154711 owner;
	final AudioItem item;

	Audio154711_TrackInfoFallback(Audio154711 audio1, AudioItem audioitem)
	{
		owner = audio1;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// This runs the same steps as the track-info callback with no info, so artist, album and
		// genre end up empty.
		owner.removeDialog(3);
		owner.removeOptionsMenu();
		// Attached before the fields are filled, unlike in the callback.
		owner.attachCreateShortcutOptionsMenu();
		owner.itemTitle = item.title;
		owner.artist = "";
		owner.album = "";
		owner.genre = "";
		owner.sourceInfo = "";
		owner.itemDetail = item.description;
		owner.updateTrackInfo();
		owner.infoLoaded = true;
		owner.showDialog(2);
	}
}
