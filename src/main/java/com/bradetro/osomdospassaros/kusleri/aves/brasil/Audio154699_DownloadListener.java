/*
 * Reports download outcomes to an Audio154699 screen. Results go to handleAudioLoaded together
 * with the bound item, and errors of two types leave their message in the screen's errorMessage
 * field.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/*package*/ final class Audio154699_DownloadListener implements AudioFetcher.DownloadListener {
	final Audio154699 audio;
	final /*package*/ AudioItem item;

	/*package*/ Audio154699_DownloadListener(Audio154699 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult audioResult) {
		audio.handleAudioLoaded(item, audioResult);
	}

	@Override
	public final void onError(String message, int errorType) {
		// Only error types -3 and -1 keep the message on the activity. All other error types are
		// ignored.
		switch (errorType) {
			case -3:
			case -1:
				// A later matching error replaces the message stored by an earlier one.
				audio.errorMessage = message;
				break;
		}
	}
}
