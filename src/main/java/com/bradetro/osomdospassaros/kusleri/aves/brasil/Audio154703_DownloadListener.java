/*
 * Ties one download to its Audio154703 screen and item. Results reach onTrackDownloaded with the
 * right item, and certain failures leave a message on the screen.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154703_DownloadListener implements AudioFetcher.DownloadListener {
    final Audio154703 activity;
    final AudioItem audioItem;

    Audio154703_DownloadListener(Audio154703 audio154703, AudioItem audioItem) {
        this.activity = audio154703;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        this.activity.onTrackDownloaded(this.audioItem, downloadResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message in downloadError. Any other code is dropped
        // without effect.
        switch (code) {
            case -3:
            case -1:
                // A later matching error overwrites the message of an earlier one.
                this.activity.downloadError = message;
                return;
            default:
                return;
        }
    }
}
