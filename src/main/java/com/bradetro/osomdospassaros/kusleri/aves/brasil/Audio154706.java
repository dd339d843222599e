/*
 * Sound screen that binds the 154706 resource arrays and Audio154706_PlaylistManager to
 * AudioScreen, with playlist access through the manager's getPlaylist and setPlaylist. Its factory
 * overrides build AudioTrackDownloadListener, AudioTrackInfoListener, AudioTrackInfoReadyTask and
 * AudioTrackInfoFailedTask. The four package methods at the end are thin forwarders to inherited
 * methods.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154706.
 */
public class Audio154706 extends AudioScreen {

    String trackTitle;
    String trackUrl;
    String trackName;
    String trackType;
    String audioUri;
    String pageUrl;
    String failedDownloadFile;
    boolean downloadRequested;

    public Audio154706() {
        super("154706", R.array.audio154706_files, R.array.audio154706_titles,
                R.array.audio154706_descriptions, R.array.audio154706_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio154706_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        return Audio154706_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio154706_PlaylistManager.getPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154706_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio154706_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new AudioTrackDownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new AudioTrackInfoListener(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new AudioTrackInfoReadyTask(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new AudioTrackInfoFailedTask(this);
    }

    /**
     * Forwards straight to onTrackDownloaded with the same item and result.
     */
    void handleDownload(AudioItem item, DownloadResult result) {
        onTrackDownloaded(item, result);
    }

    /**
     * Only calls removeOptionsMenu.
     */
    void dismissDownloadDialog() {
        removeOptionsMenu();
    }

    void updateAudioUri() {
        // Passes trackTitle, trackUrl, trackName, trackType and pageUrl, in that order, to the
        // inherited five-argument updateTrackInfo.
        updateTrackInfo(trackTitle, trackUrl, trackName, trackType, pageUrl);
    }

    void refreshView() {
        // Only calls attachCreateShortcutOptionsMenu.
        attachCreateShortcutOptionsMenu();
    }
}
