package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Item-only path for an Audio154700 screen. Title and file name come from the item, infoRequested
 * becomes true and dialog 2 is shown. The shortcut menu is attached before the fields are set,
 * rather than after updateTrackInfo as in the callback.
 */
final class Audio154700_TrackInfoFallback
	implements Runnable
{
	final Audio154700 audio;
	final AudioItem audioItem;

	/**
	 * Fills the same info fields as the track-info callback, but with artist, album, year and
	 * comment always empty.
	 */
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.removeOptionsMenu();
		audio.attachCreateShortcutOptionsMenu();
		audio.infoTitle = audioItem.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoFileName = audioItem.path;
		audio.updateTrackInfo();
		audio.infoRequested = true;
		audio.showDialog(2);
	}

	Audio154700_TrackInfoFallback(Audio154700 audio154700, AudioItem audioitem)
	{
		audio = audio154700;
		audioItem = audioitem;
	}
}
