/*
 * Forwards one item's AudioFetcher outcome to Audio154716: a result goes to the static
 * onTrackInfoLoaded with the activity and item. An error may set downloadErrorMessage, replacing
 * any earlier message.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class TrackInfoDownloadListener implements AudioFetcher.DownloadListener {
	final Audio154716 audio;
	final AudioItem item;

	TrackInfoDownloadListener(final Audio154716 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult result) {
		
		Audio154716.onTrackInfoLoaded(audio, item, result);
		
	}		
    @Override
    public final void onError(String message, int code) {
    	// Only codes -3 and -1 keep the message; any other failure code is dropped without effect.
    	switch (code) {
    	case -3:
    	case -1:

    		audio.downloadErrorMessage = message;
    		break;
    	}
    }

}
