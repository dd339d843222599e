/*
 * Screen for sound set 158747, wired to Audio158747_PlaylistManager and four Audio158747_* helpers
 * that write its package-visible fields. The download listener stores error messages in
 * statusMessage for codes -3 and -1. The info callback or the fallback fills the info fields,
 * calls updateTrackInfo, sets infoReady and opens dialog 2. The error runnable only removes dialog
 * 3 and shows a toast.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 158747.
 */
public class Audio158747 extends AudioScreen {

    String infoTitle;
    String infoAuthor;
    String infoSource;
    String infoLicense;
    String infoNote;
    String infoDescription;
    String statusMessage;
    boolean infoReady;

    public Audio158747() {
        super("158747", R.array.audio158747_files, R.array.audio158747_titles,
                R.array.audio158747_descriptions, R.array.audio158747_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio158747_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        return Audio158747_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        // This manager's accessors are getPlaylist and setPlaylist rather than the
        // current-playlist names used elsewhere.
        return Audio158747_PlaylistManager.getPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio158747_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio158747_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new Audio158747_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio158747_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new Audio158747_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio158747_TrackInfoError(this);
    }

    void updateTrackInfo() {
        // The callback stores artist in infoAuthor, album in infoSource and year in infoLicense,
        // so the arguments here are title, artist, album, year, description.
        updateTrackInfo(infoTitle, infoAuthor, infoSource, infoLicense, infoDescription);
    }
}
