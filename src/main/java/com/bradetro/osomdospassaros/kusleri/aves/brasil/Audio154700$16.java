package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154700$16
	implements AudioFetcher.DownloadListener
{
	final Audio154700 audio;
	final AudioItem audioItem;

	/**
	 * Passes the result on together with the item this listener was created for.
	 */
	@Override
	public final void onResult(DownloadResult downloadresult)
	{
		Audio154700.access$3300(audio, audioItem, downloadresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 store the message. All other status codes are ignored.
		if (i == -3 || i == -1)
		{
			audio.downloadErrorMessage = s;
		}
	}

	Audio154700$16(Audio154700 audio154700, AudioItem audioitem)
	{
		audio = audio154700;
		audioItem = audioitem;
	}
}
