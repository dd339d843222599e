/*
 * Binds the shared AudioScreen flow to the 154698 resource arrays and Audio154698_PlaylistManager.
 * It creates an Audio154698 download listener, track-info callback, fallback and error runnable
 * for each request. updateTrackInfo() passes trackTitle, trackArtist, trackAlbum, trackGenre and
 * trackDescription, in that order, to the inherited five-argument overload.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154698.
 */
public class Audio154698 extends AudioScreen {

    /**
     * Package-private, so classes in this package, such as the helpers created below, can assign
     * them.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    String downloadFilename;
    boolean showTrackInfo;

    public Audio154698() {
        super("154698", R.array.audio154698_files, R.array.audio154698_titles,
                R.array.audio154698_descriptions, R.array.audio154698_track_types);
    }

    /**
     * Each playlist override delegates to a static method of Audio154698_PlaylistManager, so all
     * Audio154698 instances share the current playlist held there.
     */
    @Override
    Intent loadIntent(String fileName) {
        return Audio154698_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        return Audio154698_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio154698_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154698_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio154698_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new Audio154698_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio154698_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new Audio154698_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio154698_TrackInfoError(this);
    }

    /**
     * The fourth argument is trackGenre, in the slot where Audio154686 passes a year.
     */
    void updateTrackInfo() {
        updateTrackInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackDescription);
    }
}
