package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154711$18
	implements Runnable
{
	final Audio154711 this$0;
	final AudioItem val$a;

	Audio154711$18(Audio154711 audio1, AudioItem audioitem)
	{
		this$0 = audio1;
		val$a = audioitem;
	}

	@Override
	public final void run()
	{
		// This runs the same steps as the track-info callback with no info, so artist, album and
		// genre end up empty.
		this$0.removeDialog(3);
		Audio154711.access$5300(this$0);
		Audio154711.access$5500(this$0);
		this$0.itemTitle = val$a.title;
		this$0.artist = "";
		this$0.album = "";
		this$0.genre = "";
		this$0.sourceInfo = "";
		this$0.itemDetail = val$a.description;
		Audio154711.access$5100(this$0);
		this$0.infoLoaded = true;
		this$0.showDialog(2);
	}
}
