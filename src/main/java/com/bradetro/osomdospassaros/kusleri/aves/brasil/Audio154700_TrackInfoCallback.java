package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Fills the Audio154700 screen's info fields for one item and then shows dialog 2. Title and file
 * name come from the item, artist, album and year come from trackInfo, and the comment is always
 * cleared. The options menu is removed first, and the shortcut menu is attached only after
 * updateTrackInfo.
 */
final class Audio154700_TrackInfoCallback
	implements TrackInfoCallback
{
	final Audio154700 audio;
	final AudioItem audioItem;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown at the end.
		audio.removeDialog(3);
		audio.removeOptionsMenu();
		audio.infoTitle = audioItem.title;
		// With no track info, artist, album and year are set to empty strings.
		if (trackinfo != null)
		{
			audio.infoArtist = trackinfo.artist;
			audio.infoAlbum = trackinfo.album;
			audio.infoYear = trackinfo.year;
		} else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoFileName = audioItem.path;
		audio.updateTrackInfo();
		// infoRequested is set before showDialog so the shown dialog sees it.
		audio.infoRequested = true;
		audio.attachCreateShortcutOptionsMenu();
		audio.showDialog(2);
	}

	Audio154700_TrackInfoCallback(Audio154700 audio154700, AudioItem audioitem)
	{
		audio = audio154700;
		audioItem = audioitem;
	}
}
