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
    public void onError(String contentId, int percentage) {
        // Stores the content id only for progress values -3 and -1; all other percentages are
        // ignored. Each such call overwrites the stored id, so the last one wins.
        if (percentage == -3
                || percentage == -1) {
            audio.downloadContentId = contentId;
        }
    }

    @Override
    public void onResult(DownloadResult result) {
        Audio154713.access$2700(audio, item, result);
    }
}
