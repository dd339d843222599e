/*
 * Sound screen that binds the 154702 resource arrays and Audio154702_PlaylistManager to
 * AudioScreen. Its factory overrides construct AudioDownloadListener, TrackInfoLoadListener,
 * ShowItemRunnable and TrackInfoErrorRunnable. Each receives this screen, and every one except the
 * last also receives the item it serves.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154702.
 */
public class Audio154702 extends AudioScreen {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackGenre;
    String trackPath;
    String lastErrorMessage;
    /**
     * Plain package fields, so any helper built with this screen can read and set them directly.
     */
    boolean showingTrackDetails;

    public Audio154702() {
        super("154702", R.array.audio154702_files, R.array.audio154702_titles,
                R.array.audio154702_descriptions, R.array.audio154702_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio154702_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        // The four resource ids come from the superclass constructor, and the last argument is
        // always true.
        return Audio154702_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio154702_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154702_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        // Uses the manager's getPrefix.
        return Audio154702_PlaylistManager.getPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new AudioDownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoLoadListener(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new ShowItemRunnable(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    void updateTrackInfo() {
        // Forwards title, artist, album, year and path, in that order, to the inherited
        // five-argument updateTrackInfo.
        updateTrackInfo(trackTitle, trackArtist, trackAlbum, trackYear, trackPath);
    }
}
