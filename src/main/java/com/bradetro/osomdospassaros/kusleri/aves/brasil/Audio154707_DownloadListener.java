/*
 * Relays one download's outcome to Audio154707. Results go straight to onTrackDownloaded with the
 * bound item, while errors can only record a path on the activity.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Download callbacks for one item, holding the activity and the item they report on.
 */
final class Audio154707_DownloadListener implements AudioFetcher.DownloadListener {
    final Audio154707 audio;
    final AudioItem item;

    Audio154707_DownloadListener(Audio154707 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final DownloadResult audioResult) {
        // The item comes from construction, not from the result, so each listener reports on
        // exactly one item.
        audio.onTrackDownloaded(item, audioResult);
    }

    @Override
    public final void onError(final String filePathName, final int code) {
        // The path is recorded only for codes -3 and -1; every other code is ignored.
        if ((code == -3) || (code == -1)) {
            audio.downloadedFile = filePathName;
        }
    }
}
