/*
 * Sound screen that binds the 154704 resource arrays and Audio154704_PlaylistManager to
 * AudioScreen, with playlist access through the manager's getLastPlaylist and setLastPlaylist. Its
 * factory overrides build TrackLoadCallback, TrackInfoLoadedCallback, TrackInfoReadyRunnable and
 * TrackInfoFailedRunnable. The static methods at the end take the screen as an explicit owner
 * argument and forward to that owner's inherited methods.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154704.
 */
public class Audio154704 extends AudioScreen {

    String trackUrl;
    String artist;
    String album;
    String genre;
    String lyrics;
    String coverUrl;
    String errorMessage;
    /**
     * Package fields, so code holding the screen can set them before calling the static helpers.
     */
    boolean loaded;

    public Audio154704() {
        super("154704", R.array.audio154704_files, R.array.audio154704_titles,
                R.array.audio154704_descriptions, R.array.audio154704_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio154704_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        return Audio154704_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio154704_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154704_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio154704_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new TrackLoadCallback(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoLoadedCallback(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new TrackInfoReadyRunnable(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new TrackInfoFailedRunnable(this);
    }

    /**
     * The owner must not be null: the call dereferences it, so a null owner throws
     * NullPointerException.
     */
    static void onDownloadResult(Audio154704 owner, AudioItem item, DownloadResult result) {
        owner.onTrackDownloaded(item, result);
    }

    /**
     * Only calls removeOptionsMenu on the owner.
     */
    static void clearTrackInfo(Audio154704 owner) {
        owner.removeOptionsMenu();
    }

    static void updateTrackViews(Audio154704 owner) {
        // Passes trackUrl, artist, album, genre and coverUrl, in that order, as the five arguments
        // of the inherited updateTrackInfo.
        owner.updateTrackInfo(owner.trackUrl, owner.artist, owner.album, owner.genre, owner.coverUrl);
    }

    static void refreshDisplay(Audio154704 owner) {
        // Only calls attachCreateShortcutOptionsMenu on the owner.
        owner.attachCreateShortcutOptionsMenu();
    }
}
