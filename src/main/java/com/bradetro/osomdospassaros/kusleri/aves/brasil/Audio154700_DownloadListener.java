package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Relays AudioFetcher download events to an Audio154700 screen. For two error codes it stores the
 * message in the screen's downloadErrorMessage and ignores every other code, and a later matching
 * error replaces an earlier message.
 */
final class Audio154700_DownloadListener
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
		audio.onTrackDownloaded(audioItem, downloadresult);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 store the message. All other status codes are ignored.
		if (code == -3 || code == -1)
		{
			audio.downloadErrorMessage = message;
		}
	}

	Audio154700_DownloadListener(Audio154700 audio154700, AudioItem audioitem)
	{
		audio = audio154700;
		audioItem = audioitem;
	}
}
