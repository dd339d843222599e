/*
 * Receives AudioFetcher callbacks for one Audio154719 item: results reach the screen's
 * onTrackDownloaded, and error messages for codes -1 and -3 go into statusMessage.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154719_DownloadListener implements AudioFetcher.DownloadListener {
    private final Audio154719 outer;
    private final AudioItem trackItem;

    Audio154719_DownloadListener(Audio154719 audio, AudioItem item) {
        this.outer = audio;
        this.trackItem = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // Forwards the result along with the item captured when the download started.
        this.outer.onTrackDownloaded(trackItem, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only the codes -1 and -3 carry a message to keep
        if (code != -1) {
            if (code != -3) {
                return;
            }
        }
        // A later matching error overwrites the earlier message; nothing here clears it.
        this.outer.statusMessage = message;
    }
}
