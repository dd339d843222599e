package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Download callbacks for one item, holding the activity and the item they report on.
 */
final class Audio154707$16 implements AudioFetcher.DownloadListener {
    final Audio154707 audio;
    final AudioItem item;

    Audio154707$16(Audio154707 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final DownloadResult audioResult) {
        Audio154707.access$3300(audio, item, audioResult);
    }

    @Override
    public final void onError(final String filePathName, final int fileSize) {
        // The path is recorded only for sizes -3 and -1; every other size is ignored.
        if ((fileSize == -3) || (fileSize == -1)) {
            audio.downloadedFile = filePathName;
        }
    }
}
