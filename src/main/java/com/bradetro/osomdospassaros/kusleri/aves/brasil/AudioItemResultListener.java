/*
 * Receives download callbacks for one AudioItem on behalf of Audio158740: a result goes to
 * onTrackDownloaded with that item, while an error only records the failing path.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class AudioItemResultListener implements AudioFetcher.DownloadListener {

    final Audio158740 audio;
    final AudioItem item;
    AudioItemResultListener(Audio158740 audio, AudioItem item){
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String path, int result)
    {
        // Only codes -3 and -1 record the path; any other code leaves downloadErrorPath unchanged.
        switch (result) {
            case -3:
            case -1: {
                audio.downloadErrorPath = path;
                break;
            }
        }
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.audio.onTrackDownloaded(this.item, result);
    }
}
