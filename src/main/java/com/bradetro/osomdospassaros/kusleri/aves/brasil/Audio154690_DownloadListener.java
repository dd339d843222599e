/*
 * Per-item download listener for Audio154690: results go to onTrackDownloaded with the bound item,
 * and errors only leave a trace in downloadError.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154690_DownloadListener implements AudioFetcher.DownloadListener {
	/**
	 * Set once in the constructor; outer is the screen that receives results and error messages.
	 */
	final Audio154690 outer;
	final AudioItem item;
	
	Audio154690_DownloadListener(final Audio154690 audio, final AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult downloadResult) {
		// Passes the result to the outer activity together with the item it belongs to.
		this.outer.onTrackDownloaded(this.item, downloadResult);
	}

	@Override
	public final void onError(String errorMessage, int resultCode) {
		// Only result codes -3 and -1 record the message. All other errors are dropped here.
		if (resultCode == -3 || resultCode == -1) {
			this.outer.downloadError = errorMessage;
		}
	}

}
