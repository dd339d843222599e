/*
 * Connects one download request to Audio154709. Successful results go to onTrackDownloaded, and
 * the messages of some errors are kept in the activity's downloadError field.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Download listener bound to one activity and one item.
 */
final class Audio154709_DownloadListener
implements AudioFetcher.DownloadListener {
    final /* synthetic */ Audio154709 activity;
    /**
     * Fixed at construction, so a result is always reported against the item this listener was
     * created with.
     */
    final /* synthetic */ AudioItem item;

    Audio154709_DownloadListener(Audio154709 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // Hands the item together with the result to the activity.
        this.activity.onTrackDownloaded(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Codes -1 and -3 carry an error message
        if (code == -1 || code == -3) {
            // Only the latest error message is kept; other codes leave downloadError unchanged.
            this.activity.downloadError = message;
        }
    }
}
