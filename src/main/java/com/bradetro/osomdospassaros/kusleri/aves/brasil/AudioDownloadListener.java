/*
 * Forwards a finished track download, together with the item it belongs to, to the audio activity.
 * For errors, only codes -3 and -1 record the message in lastErrorMessage; any other code is
 * dropped.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class AudioDownloadListener implements AudioFetcher.DownloadListener {
    final Audio154702 audio;
    final AudioItem item;

    AudioDownloadListener(Audio154702 audio, AudioItem it) {
        this.audio = audio;
        this.item = it;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.audio.onTrackDownloaded(this.item, result);
    }

    @Override
    public final void onError(String errorMessage, int code) {
        // The message is stored, not shown, and a later error with one of these codes overwrites
        // it.
        switch (code) {
            case -3:
            case -1:
                audio.lastErrorMessage = errorMessage;
                break;
            default:
                break;
        }
    }

}
