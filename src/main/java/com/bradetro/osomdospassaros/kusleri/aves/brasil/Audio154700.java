/*
 * Sound screen that binds the 154700 resource arrays and Audio154700_PlaylistManager to
 * AudioScreen. Each override either delegates to the manager or creates an Audio154700 helper
 * bound to this screen and the item. Those helpers write the info* fields, set infoRequested and
 * call updateTrackInfo, which hands the fields to the inherited five-argument form.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154700.
 */
public class Audio154700 extends AudioScreen {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoFileName;
    String downloadErrorMessage;
    /**
     * Becomes true once either track-info helper has filled the fields. Nothing in this class
     * clears it.
     */
    boolean infoRequested;

    public Audio154700() {
        super("154700", R.array.audio154700_files, R.array.audio154700_titles,
                R.array.audio154700_descriptions, R.array.audio154700_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio154700_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        return Audio154700_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio154700_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154700_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        // Uses the manager's getActionPrefix.
        return Audio154700_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new Audio154700_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio154700_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new Audio154700_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio154700_TrackInfoError(this);
    }

    void updateTrackInfo() {
        // Arguments go in the order title, artist, album, year, file name.
        updateTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoFileName);
    }
}
