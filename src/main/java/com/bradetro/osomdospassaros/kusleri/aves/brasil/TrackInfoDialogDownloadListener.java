/*
 * Holds one activity and item. onResult forwards every result, paired with that item, to
 * onTrackDownloaded. onError may set downloadErrorMessage, replacing any earlier message.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Passes download results for one item back to the activity.
 */
final class TrackInfoDialogDownloadListener implements AudioFetcher.DownloadListener {
	final Audio158744 audio;
	final AudioItem item;

	TrackInfoDialogDownloadListener(final Audio158744 audio,final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final DownloadResult result) {
		audio.onTrackDownloaded(item,result);
	}

	@Override
	public final void onError(final String message,final int status) {
		// Only statuses -3 and -1 store the message; other statuses are ignored.
		if (status==-3||
				status==-1) {
			audio.downloadErrorMessage = message;
		}
	}

}
