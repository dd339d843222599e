/*
 * Attaches the shared AudioScreen flow to the 154691 resource arrays and
 * Audio154691_PlaylistManager, whose getPackagePrefix supplies managerPrefix. Its listener,
 * callback and runnables are the generic AudioActivityLoadCallback,
 * AudioActivityTrackInfoCallback, AudioActivityInfoRunnable and AudioActivityErrorRunnable. Each
 * is given this screen and, where it takes one, the item.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154691.
 */
public class Audio154691 extends AudioScreen {

    /**
     * Package-private state for the info display; updateTrackInfo() reads infoTitle, infoSummary,
     * infoSource, infoNotes and infoDetails.
     */
    String infoTitle;
    String infoSummary;
    String infoSource;
    String infoNotes;
    String infoExtra;
    String infoDetails;
    String errorDetails;
    boolean trackInfoLoaded;

    public Audio154691() {
        super("154691", R.array.audio154691_files, R.array.audio154691_titles,
                R.array.audio154691_descriptions, R.array.audio154691_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio154691_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        return Audio154691_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio154691_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154691_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio154691_PlaylistManager.getPackagePrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new AudioActivityLoadCallback(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new AudioActivityTrackInfoCallback(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new AudioActivityInfoRunnable(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new AudioActivityErrorRunnable(this);
    }

    /**
     * Forwards item and result unchanged to the inherited onTrackDownloaded, adding no checks of
     * its own.
     */
    void onAudioResult(AudioItem item, DownloadResult result) {
        onTrackDownloaded(item, result);
    }

    /**
     * Argument order is infoTitle, infoSummary, infoSource, infoNotes, infoDetails, so infoSummary
     * takes the second slot, which screens such as Audio154686 fill with the artist.
     */
    void updateTrackInfo() {
        updateTrackInfo(infoTitle, infoSummary, infoSource, infoNotes, infoDetails);
    }
}
