/*
 * Wires the shared AudioScreen flow to the 154690 resource arrays and Audio154690_PlaylistManager.
 * Its helper objects write into the package-private fields. Audio154690_DownloadListener stores
 * downloadError for codes -3 and -1. The track-info callback or fallback fill the info fields and
 * call updateTrackInfo(), then set infoDialogShown and open dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154690.
 */
public class Audio154690 extends AudioScreen {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    /**
     * Receives the fetched year from Audio154690_TrackInfoCallback; updateTrackInfo() passes it in
     * the fourth slot.
     */
    String infoComment;
    String infoNotes;
    String infoDescription;
    String downloadError;
    boolean infoDialogShown;

    public Audio154690() {
        super("154690", R.array.audio154690_files, R.array.audio154690_titles,
                R.array.audio154690_descriptions, R.array.audio154690_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio154690_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        return Audio154690_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio154690_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154690_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio154690_PlaylistManager.getPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new Audio154690_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio154690_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new Audio154690_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio154690_TrackInfoError(this);
    }

    /**
     * With a fetched year of "1999", infoComment holds "1999" and arrives as the fourth argument,
     * after title, artist and album.
     */
    void updateTrackInfo() {
        updateTrackInfo(infoTitle, infoArtist, infoAlbum, infoComment, infoDescription);
    }
}
