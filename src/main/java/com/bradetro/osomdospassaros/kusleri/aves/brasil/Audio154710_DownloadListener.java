/*
 * Ties one download to Audio154710. Results go through the static handleDownloadResult with the
 * bound owner and item, and the messages of errors with two codes are kept in owner.lastError.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Listens for one item's download and passes results on to handleDownloadResult.
 */
final class Audio154710_DownloadListener implements AudioFetcher.DownloadListener {
    final Audio154710 owner;
    final AudioItem item;

    Audio154710_DownloadListener(Audio154710 audio154710, AudioItem audioItem) {
        this.owner = audio154710;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        Audio154710.handleDownloadResult(this.owner, this.item, downloadResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message in lastError; all other codes are dropped.
        switch (code) {
            case -3:
            case -1:
                this.owner.lastError = message;
                // A later error with either code overwrites the earlier message.
                return;
            default:
                return;
        }
    }
}
