package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Download listener that records the content id of a track download and hands its result to the activity.
 */
final class TrackDownloadListener implements AudioFetcher.DownloadListener {

    private final Audio154713 audio;
    private final AudioItem item;

    /**
     * Creates a listener for the given item.
     *
     * @param audio The activity
     * @param item  The audio item
     */
    TrackDownloadListener(Audio154713 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onError(String contentId, int code) {
        // Stores the content id only for codes -3 and -1; all other codes are
        // ignored. Each such call overwrites the stored id, so the last one wins.
        if (code == -3
                || code == -1) {
            audio.downloadContentId = contentId;
        }
    }

    @Override
    public void onResult(DownloadResult result) {
        audio.onTrackDownloaded(item, result);
    }
}
