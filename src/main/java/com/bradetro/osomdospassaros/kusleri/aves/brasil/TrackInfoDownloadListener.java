package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class TrackInfoCallback implements AudioDownloader.DownloadListener {
	final Audio154716 audio;
	final AudioItem item;

	TrackInfoCallback(final Audio154716 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onDownloadComplete(AudioResult result) {
		
		Audio154716.onTrackInfoLoaded(audio, item, result);
		
	}		
    @Override
    public final void onDownloadFailed(String message, int code) {
    	// Only codes -3 and -1 keep the message; any other failure code is dropped without effect.
    	switch (code) {
    	case -3:
    	case -1:

    		audio.downloadErrorMessage = message;
    		break;
    	}
    }

}
