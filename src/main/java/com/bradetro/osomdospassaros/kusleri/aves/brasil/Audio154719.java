/*
 * Screen for sound set 154719, wired to Audio154719_PlaylistManager and to four helper classes
 * that write its package-visible fields. The download listener stores error messages in
 * statusMessage. The info callback or the fallback fills infoName, infoTitle, infoArtist,
 * infoAlbum and infoDescription, calls updateTrackInfo and sets infoReady before opening dialog 2.
 * The error runnable only removes dialog 3 and shows a toast.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154719.
 */
public class Audio154719 extends AudioScreen {

    String infoName;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoDescription;
    String statusMessage;
    boolean infoReady;

    public Audio154719() {
        super("154719", R.array.audio154719_files, R.array.audio154719_titles,
                R.array.audio154719_descriptions, R.array.audio154719_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio154719_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        return Audio154719_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio154719_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154719_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio154719_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new Audio154719_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio154719_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new Audio154719_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio154719_TrackInfoError(this);
    }

    void updateTrackInfo() {
        // Sends infoName, infoTitle, infoArtist, infoAlbum and infoDescription in that order; the
        // callback and the fallback set all five just before calling this.
        updateTrackInfo(infoName, infoTitle, infoArtist, infoAlbum, infoDescription);
    }
}
