/*
 * Binds sound screen 154711 to Audio154711_PlaylistManager and to its own download and track-info
 * handlers. The handlers write itemTitle, artist, album, genre, sourceInfo and itemDetail straight
 * into this activity. They then call updateTrackInfo(), which passes the item description held in
 * itemDetail as the fifth value.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154711.
 */
public class Audio154711 extends AudioScreen {

    String itemTitle;
    String artist;
    String album;
    String genre;
    String sourceInfo;
    String itemDetail;
    /**
     * Latest message from a download error with code -3 or -1.
     */
    String errorMessage;
    /**
     * Set true by both the callback and the fallback before dialog 2 opens.
     */
    boolean infoLoaded;

    public Audio154711() {
        super("154711", R.array.audio154711_files, R.array.audio154711_titles,
                R.array.audio154711_descriptions, R.array.audio154711_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio154711_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        // Passes the inherited resource ids and a fixed true flag through to the manager.
        return Audio154711_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio154711_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154711_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio154711_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new Audio154711_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio154711_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new Audio154711_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio154711_TrackInfoError(this);
    }

    void updateTrackInfo() {
        updateTrackInfo(itemTitle, artist, album, genre, itemDetail);
    }
}
