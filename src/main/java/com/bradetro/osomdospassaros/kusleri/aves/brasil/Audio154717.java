/*
 * Screen for sound set 154717. The constructor gives AudioScreen the id and the set's four
 * resource arrays (files, titles, descriptions, track types). The overrides route intents, the
 * current playlist and the prefix through Audio154717_PlaylistManager. The factories give each
 * download, info, fallback and error handler this screen and, where there is one, the item. The
 * static helpers take the screen as an argument and call its inherited methods, reading the fields
 * stored on it.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154717.
 */
public class Audio154717 extends AudioScreen {

    String trackName;
    String artist;
    String album;
    String year;
    String genre;
    String trackPath;
    String errorMessage;
    boolean trackInfoReady;

    public Audio154717() {
        super("154717", R.array.audio154717_files, R.array.audio154717_titles,
                R.array.audio154717_descriptions, R.array.audio154717_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio154717_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        // The resource ids come from AudioScreen, and the final argument is always true for this
        // screen.
        return Audio154717_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio154717_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154717_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio154717_PlaylistManager.getPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new TrackInfoDownloadTask(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoLoadTask(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new TrackInfoEmptyTask(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new TrackInfoErrorTask(this);
    }

    /**
     * Each static helper dereferences owner at once, so a null owner throws NullPointerException.
     */
    static void handleDownloadResult(Audio154717 owner, AudioItem item, DownloadResult result) {
        owner.onTrackDownloaded(item, result);
    }

    static void clearTrackInfo(Audio154717 owner) {
        owner.removeOptionsMenu();
    }

    static void applyTrackInfo(Audio154717 owner) {
        // Sends trackName, artist, album, year and trackPath in that order; fields never set go in
        // as null.
        owner.updateTrackInfo(owner.trackName, owner.artist, owner.album, owner.year, owner.trackPath);
    }

    static void prepareTrackInfoDialog(Audio154717 owner) {
        owner.attachCreateShortcutOptionsMenu();
    }
}
