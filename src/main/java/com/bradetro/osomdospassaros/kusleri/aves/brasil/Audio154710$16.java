package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Listens for one item's download and passes results on to handleDownloadResult.
 */
final class Audio154710$16 implements AudioFetcher.DownloadListener {
    final Audio154710 this$0;
    final AudioItem val$item;

    Audio154710$16(Audio154710 audio154710, AudioItem audioItem) {
        this.this$0 = audio154710;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        Audio154710.handleDownloadResult(this.this$0, this.val$item, downloadResult);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 record the message in lastError; all other codes are dropped.
        switch (i) {
            case -3:
            case -1:
                this.this$0.lastError = str;
                return;
            default:
                return;
        }
    }
}
