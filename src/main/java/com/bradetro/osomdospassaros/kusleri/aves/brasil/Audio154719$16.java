package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154719$16 implements AudioFetcher.DownloadListener {
    private final Audio154719 outer;
    private final AudioItem trackItem;

    Audio154719$16(Audio154719 audio, AudioItem item) {
        this.outer = audio;
        this.trackItem = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // Forwards the result along with the item captured when the download started.
        Audio154719.access$3300(this.outer, trackItem, result);
    }

    @Override
    public final void onError(String op, int progress) {
        // Only the codes -1 and -3 carry a message to keep
        if (progress != -1) {
            if (progress != -3) {
                return;
            }
        }
        this.outer.statusMessage = op;
    }
}
