/*
 * Applies a track-info lookup to Audio154711. It fills the item fields, blanks sourceInfo and
 * takes the description into itemDetail. It pushes them with updateTrackInfo(), sets infoLoaded,
 * and reopens the shortcut menu and dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154711_TrackInfoCallback
	implements TrackInfoCallback
{
	final Audio154711 owner;
	final AudioItem item;

	Audio154711_TrackInfoCallback(Audio154711 audio1, AudioItem audioitem)
	{
		owner = audio1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.removeOptionsMenu();
		owner.itemTitle = item.title;
		// Without track info, these fields are cleared to empty strings so values from an earlier
		// item are not shown.
		if(trackinfo != null)
		{
			owner.artist = trackinfo.artist;
			owner.album = trackinfo.album;
			owner.genre = trackinfo.genre;
		} else
		{
			owner.artist = "";
			owner.album = "";
			owner.genre = "";
		}
		owner.sourceInfo = "";
		owner.itemDetail = item.description;
		owner.updateTrackInfo();
		owner.infoLoaded = true;
		// Reattached only after the fields and the flag are set, whereas the fallback attaches it
		// first.
		owner.attachCreateShortcutOptionsMenu();
		owner.showDialog(2);
	}
}
