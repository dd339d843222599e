/*
 * Forwards one item's AudioFetcher outcome to Audio154717: each result goes to the static
 * handleDownloadResult with the activity and item. An error may overwrite the activity's
 * errorMessage with the new text.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class TrackInfoDownloadTask implements AudioFetcher.DownloadListener {
    final Audio154717 outer;
    final AudioItem item;

    TrackInfoDownloadTask(Audio154717 audio154717, AudioItem item) {
        this.outer = audio154717;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audio154717.handleDownloadResult(outer, item, result);
    }

    @Override
    public final void onError(String error, int status) {
        switch (status) {
            // Only these two codes store the error text. All other codes are ignored.
            case -3:
            case -1:
                outer.errorMessage = error;
                break;
        }
    }
}
