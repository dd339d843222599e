/*
 * Bridges AudioFetcher download callbacks back to one Audio154698 screen. Apart from forwarding
 * results, it writes the failing filename into the screen's shared downloadFilename field for two
 * error codes.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Download listener tied to one item. onResult forwards that item and the result to onTrackDownloaded.
 */
final class Audio154698_DownloadListener implements AudioFetcher.DownloadListener {
    final Audio154698 outer;
    final AudioItem item;

    Audio154698_DownloadListener(Audio154698 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.outer.onTrackDownloaded(this.item, result);
    }

    @Override
    public final void onError(String filename, int code) {
        // Only codes -3 and -1 record the filename. Every other code falls through to the empty
        // default and is ignored.
        switch(code) {
        case -3:
        case -1:
            // A later matching error overwrites any filename that an earlier one stored.
            this.outer.downloadFilename = filename;
        default:
        }
    }
}
