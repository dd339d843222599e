/*
 * Relays one download's outcome to Audio154711. Results reach onTrackDownloaded with the bound
 * item, and the messages of some errors are kept on the owner.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154711_DownloadListener
	implements AudioFetcher.DownloadListener
{
	final Audio154711 owner;
	final AudioItem item;

	Audio154711_DownloadListener(Audio154711 audio1, AudioItem audioitem)
	{
		owner = audio1;
		item = audioitem;
	}

	@Override
	public final void onResult(DownloadResult downloadresult)
	{
		// The item is fixed at construction rather than read from the result.
		owner.onTrackDownloaded(item, downloadresult);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only status codes -3 and -1 store the message in errorMessage. All other codes are
		// ignored.
		switch(code)
		{
		case -3: 
		case -1: 
			owner.errorMessage = message;
			return;
		}
	}
}
