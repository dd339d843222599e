/*
 * Per-item download callback for Audio154697: results go through the static handleDownloadResult
 * to onTrackDownloaded, and errors with code -3 or -1 store msg in downloadErrorMessage.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Download callback bound to one activity and one item.
 */
final class Audio154697_DownloadListener implements AudioFetcher.DownloadListener {
    final Audio154697 audio;
    final AudioItem item;

    Audio154697_DownloadListener(Audio154697 screen, 
    		AudioItem audioItem)
    {
    	audio = screen;
    	item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audio154697.handleDownloadResult(audio, item, result);
    }

    @Override
    public final void onError(String msg, int httpResponseCode) {
        // Only codes -3 and -1 store the message on the activity. Every other code is ignored.
        switch (httpResponseCode) {
            case -3:
            case -1:
                audio.downloadErrorMessage = msg;
                // The return ends the method; a later matching error replaces the stored message.
                return;
        }
        
    }
}
