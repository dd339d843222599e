/*
 * Relays one Audio158747 item's download outcome: results go to onTrackDownloaded with the stored
 * item, and only codes -3 and -1 change statusMessage.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio158747_DownloadListener implements AudioFetcher.DownloadListener {
	final Audio158747 owner;
	final AudioItem item;

	Audio158747_DownloadListener(Audio158747 audio158747, AudioItem audioitem)
	{
		owner = audio158747;
		item = audioitem;

	}

	@Override
	public final void onResult(DownloadResult audioresult)
	{
		// The item was captured when the listener was built, not taken from the result.
		owner.onTrackDownloaded(item, audioresult);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only status codes -3 and -1 update the owner's status message; other codes are ignored.
		if (code != -3 && code != -1)
			return;
		else
			owner.statusMessage = message;
	}
}
