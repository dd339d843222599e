package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154711$16
	implements AudioFetcher.DownloadListener
{
	final Audio154711 this$0;
	final AudioItem val$a;

	Audio154711$16(Audio154711 audio1, AudioItem audioitem)
	{
		this$0 = audio1;
		val$a = audioitem;
	}

	@Override
	public final void onResult(DownloadResult downloadresult)
	{
		Audio154711.access$3300(this$0, val$a, downloadresult);
	}

	@Override
	public final void onError(String s1, int i1)
	{
		// Only status codes -3 and -1 store the message in errorMessage. All other codes are
		// ignored.
		switch(i1)
		{
		case -3: 
		case -1: 
			this$0.errorMessage = s1;
			return;
		}
	}
}
