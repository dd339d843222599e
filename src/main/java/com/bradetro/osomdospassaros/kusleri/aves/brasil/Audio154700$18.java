package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154700$18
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
		Audio154700.access$5300(audio);
		Audio154700.access$5500(audio);
		audio.infoTitle = audioItem.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoFileName = audioItem.path;
		Audio154700.access$5100(audio);
		audio.infoRequested = true;
		audio.showDialog(2);
	}

	Audio154700$18(Audio154700 audio154700, AudioItem audioitem)
	{
		audio = audio154700;
		audioItem = audioitem;
	}
}
