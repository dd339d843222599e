/*
 * Binds sound screen 154712 to Audio154712_PlaylistManager and to its own download and track-info
 * handlers. The handlers write the info fields directly and call updateTrackInfo(), which passes
 * the item path held in infoPath as the fifth value. showingTrackInfo becomes true whenever the
 * callback or the fallback opens dialog 2. downloadErrorMessage keeps the latest message from a
 * download error with code -1 or -3.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154712.
 */
public class Audio154712 extends AudioScreen {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    String downloadErrorMessage;
    boolean showingTrackInfo;

    public Audio154712() {
        super("154712", R.array.audio154712_files, R.array.audio154712_titles,
                R.array.audio154712_descriptions, R.array.audio154712_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio154712_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        // The trailing true is passed unchanged to the manager, along with the inherited resource
        // ids.
        return Audio154712_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio154712_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154712_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio154712_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new Audio154712_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio154712_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new Audio154712_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio154712_TrackInfoError(this);
    }

    void updateTrackInfo() {
        // Reads the fields as they stand, so the handlers fill them before calling this.
        updateTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoPath);
    }
}
