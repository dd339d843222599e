package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio158747$16 implements AudioFetcher.DownloadListener {
	final Audio158747 owner;
	final AudioItem item;

	Audio158747$16(Audio158747 audio158747, AudioItem audioitem)
	{
		owner = audio158747;
		item = audioitem;

	}

	@Override
	public final void onResult(DownloadResult audioresult)
	{
		Audio158747.access$3300(owner, item, audioresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only status codes -3 and -1 update the owner's status message; other codes are ignored.
		if (i != -3 && i != -1)
			return;
		else
			owner.statusMessage = s;
	}
}
