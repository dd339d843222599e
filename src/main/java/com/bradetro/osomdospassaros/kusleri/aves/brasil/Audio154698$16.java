package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Download listener tied to one item. onResult forwards that item and the result to access$3300.
 */
final class Audio154698$16 implements AudioFetcher.DownloadListener {
    final Audio154698 outer;
    final AudioItem item;

    Audio154698$16(Audio154698 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audio154698.access$3300(this.outer, this.item, result);
    }

    @Override
    public final void onError(String filename, int step) {
        // Only steps -3 and -1 record the filename. Every other step falls through to the empty
        // default and is ignored.
        switch(step) {
        case -3:
        case -1:
            this.outer.downloadFilename = filename;
        default:
        }
    }
}
