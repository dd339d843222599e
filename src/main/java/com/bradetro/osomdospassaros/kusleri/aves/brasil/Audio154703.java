/*
 * Sound screen that binds the 154703 resource arrays and Audio154703_PlaylistManager to
 * AudioScreen. Each override either delegates to the manager or creates an Audio154703 helper
 * bound to this screen and the item. The track-info helpers fill the track* fields, set
 * showingTrackInfo and call updateTrackInfo, which passes the fields on to the inherited
 * five-argument form.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154703.
 */
public class Audio154703 extends AudioScreen {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackPath;
    String downloadError;
    /**
     * Set to true by both track-info helpers. Nothing in this class clears it.
     */
    boolean showingTrackInfo;

    public Audio154703() {
        super("154703", R.array.audio154703_files, R.array.audio154703_titles,
                R.array.audio154703_descriptions, R.array.audio154703_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio154703_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        return Audio154703_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio154703_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154703_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        // Uses the manager's getActionPrefix.
        return Audio154703_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new Audio154703_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio154703_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new Audio154703_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio154703_TrackInfoError(this);
    }

    void updateTrackInfo() {
        // Arguments go in the order title, artist, album, year, path.
        updateTrackInfo(trackTitle, trackArtist, trackAlbum, trackYear, trackPath);
    }
}
