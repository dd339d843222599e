package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154711$17
	implements TrackInfoCallback
{
	final Audio154711 this$0;
	final AudioItem val$a;

	Audio154711$17(Audio154711 audio1, AudioItem audioitem)
	{
		this$0 = audio1;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		Audio154711.access$5300(this$0);
		this$0.itemTitle = val$a.title;
		// Without track info, these fields are cleared to empty strings so values from an earlier
		// item are not shown.
		if(trackinfo != null)
		{
			this$0.artist = trackinfo.artist;
			this$0.album = trackinfo.album;
			this$0.genre = trackinfo.genre;
		} else
		{
			this$0.artist = "";
			this$0.album = "";
			this$0.genre = "";
		}
		this$0.sourceInfo = "";
		this$0.itemDetail = val$a.description;
		Audio154711.access$5100(this$0);
		this$0.infoLoaded = true;
		Audio154711.access$5500(this$0);
		this$0.showDialog(2);
	}
}
