/*
 * Binds sound screen 154709 to Audio154709_PlaylistManager and to its own download and track-info
 * handlers, in the same shape as the other sound screens. Unlike them, it reads and writes the
 * playlist through the manager's shared-playlist accessors. The fifth value passed to the
 * inherited updateTrackInfo is the item description rather than its path. The handlers write the
 * trackInfo fields directly before calling updateTrackInfo().
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154709.
 */
public class Audio154709 extends AudioScreen {

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    /**
     * Taken from item.description by both the callback and the fallback.
     */
    String trackInfoDescription;
    /**
     * Holds the latest message from a download error with code -1 or -3.
     */
    String downloadError;
    /**
     * Set true on each callback or fallback display; nothing here resets it.
     */
    boolean trackInfoRequested;

    public Audio154709() {
        super("154709", R.array.audio154709_files, R.array.audio154709_titles,
                R.array.audio154709_descriptions, R.array.audio154709_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio154709_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        return Audio154709_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio154709_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154709_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio154709_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new Audio154709_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio154709_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new Audio154709_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio154709_TrackInfoError(this);
    }

    void updateTrackInfo() {
        updateTrackInfo(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoDescription);
    }
}
