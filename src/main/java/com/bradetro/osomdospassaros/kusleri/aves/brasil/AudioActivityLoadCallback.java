package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Passes a download result to the activity and keeps the details of certain failures.
 */
final class AudioActivityLoadCallback implements AudioFetcher.DownloadListener {

    final Audio154691 activity;
    final AudioItem item;

    AudioActivityLoadCallback(Audio154691 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onResult(DownloadResult result) {
        activity.onAudioResult(this.item, result);
    }

    /**
     * Only codes -3 and -1 store their details; other codes leave errorDetails as it was,
     * including details from an earlier -3 or -1.
     */
    @Override
    public void onError(String responseDetails, int responseCode) {
        // Only these two codes keep their details.
        switch (responseCode) {
        case -3:
        case -1:
            activity.errorDetails = responseDetails;
            break;
        }
    }
}
