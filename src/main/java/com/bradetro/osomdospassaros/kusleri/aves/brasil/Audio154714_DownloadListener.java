/*
 * Passes one item's download outcome back to its Audio154714 screen: a result goes to
 * onTrackDownloaded with the stored item, and an error with code -1 or -3 only stores its filename
 * in downloadFilename.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Download listener bound to one item. Results are forwarded to the owner together with that item.
 */
final class Audio154714_DownloadListener implements AudioFetcher.DownloadListener {
	/**
	 * Both fields are final and set once, so every callback reaches the same screen and item.
	 */
	final Audio154714 owner;
	final AudioItem item;

	Audio154714_DownloadListener(Audio154714 activity, AudioItem item)
	{
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		this.owner.onTrackDownloaded(this.item, result);
	}

	@Override
	public final void onError(String filename, int responseCode) {
		// Only codes -3 and -1 record the filename on the owner. All other codes are ignored.
		switch (responseCode) {
			case -3:
			case -1:
				this.owner.downloadFilename = filename;
				break;
		}
	}
}
