/*
 * Connects the shared AudioScreen flow to the 154689 resource arrays and to
 * Audio154689_PlaylistManager. That class supplies the load and expand intents, the prefix from
 * getPrefix, and the current playlist held in its static state. The per-item helpers created here
 * write into the package-private fields: Audio154689_DownloadListener sets failedSourceUrl, and
 * the track-info callback or fallback fill the info fields before calling updateTrackInfo().
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154689.
 */
public class Audio154689 extends AudioScreen {

    /**
     * Package-private so the Audio154689 helper classes can assign them directly; when no info was
     * fetched, artist, album and year become empty strings.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    String failedSourceUrl;
    boolean showTrackInfo;

    public Audio154689() {
        super("154689", R.array.audio154689_files, R.array.audio154689_titles,
                R.array.audio154689_descriptions, R.array.audio154689_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio154689_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        return Audio154689_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio154689_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154689_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio154689_PlaylistManager.getPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new Audio154689_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio154689_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new Audio154689_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio154689_TrackInfoError(this);
    }

    /**
     * Passes infoTitle, infoArtist, infoAlbum, infoYear and infoDescription, in that order, to the
     * inherited overload; both track-info helpers set these fields first.
     */
    void updateTrackInfo() {
        updateTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoDescription);
    }
}
