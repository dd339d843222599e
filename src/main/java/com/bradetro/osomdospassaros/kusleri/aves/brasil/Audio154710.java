/*
 * Binds sound screen 154710 to Audio154710_PlaylistManager and to its own download and track-info
 * handlers. Unlike the sibling screens, the handlers reach the activity through four static
 * helpers that take it as owner: one forwards download results, one removes the options menu, one
 * pushes the fields to the display, and one attaches the shortcut menu. There is no no-argument
 * updateTrackInfo(); applyTrackInfo() plays that part. It sends trackNumber, which the handlers
 * fill from item.path, as the fifth value.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154710.
 */
public class Audio154710 extends AudioScreen {

    String trackTitle;
    String artist;
    String album;
    String genre;
    String comment;
    String trackNumber;
    String lastError;
    boolean trackLoaded;

    public Audio154710() {
        super("154710", R.array.audio154710_files, R.array.audio154710_titles,
                R.array.audio154710_descriptions, R.array.audio154710_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio154710_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        return Audio154710_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio154710_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154710_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio154710_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new Audio154710_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio154710_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new Audio154710_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio154710_TrackInfoError(this);
    }

    /**
     * Lets the listener call onTrackDownloaded through this class.
     */
    static void handleDownloadResult(Audio154710 owner, AudioItem item, DownloadResult result) {
        owner.onTrackDownloaded(item, result);
    }

    /**
     * Only removes the options menu; the track fields keep their values until the caller
     * overwrites them.
     */
    static void resetTrackState(Audio154710 owner) {
        owner.removeOptionsMenu();
    }

    static void applyTrackInfo(Audio154710 owner) {
        owner.updateTrackInfo(owner.trackTitle, owner.artist, owner.album, owner.genre, owner.trackNumber);
    }

    static void refreshView(Audio154710 owner) {
        owner.attachCreateShortcutOptionsMenu();
    }
}
