/*
 * Binds sound screen 154714 to Audio154714_PlaylistManager and to its Audio154714_ download and
 * track-info handlers. Each handler is given this activity and, apart from the error runnable, the
 * item. The constructor passes the id string and four array resource ids to AudioScreen. The
 * inherited filesResId, titlesResId, descriptionsResId and trackTypesResId are then forwarded when
 * the expand intent is built. updateTrackInfo() passes infoYear as the fourth value and infoPath
 * as the fifth.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154714.
 */
public class Audio154714 extends AudioScreen {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    String downloadFilename;
    boolean showingTrackInfo;

    public Audio154714() {
        super("154714", R.array.audio154714_files, R.array.audio154714_titles,
                R.array.audio154714_descriptions, R.array.audio154714_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio154714_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        return Audio154714_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio154714_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154714_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio154714_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new Audio154714_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio154714_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new Audio154714_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio154714_TrackInfoError(this);
    }

    /**
     * Reads the fields as they stand, so they must be filled before the call. infoComment is not
     * among the values sent.
     */
    void updateTrackInfo() {
        updateTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoPath);
    }
}
