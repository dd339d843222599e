/*
 * Binds the shared AudioScreen flow to the 154686 resource arrays and to
 * Audio154686_PlaylistManager, whose static methods hold the current playlist. For each item it
 * creates helper objects that write straight into this screen's package-private fields. The
 * download listener records failedSourceUrl. The track-info callback and fallback fill the info
 * fields and then call updateTrackInfo(), which forwards them to the inherited five-argument
 * overload.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154686.
 */
public class Audio154686 extends AudioScreen {

    /**
     * Filled by the track-info callback or fallback just before updateTrackInfo() is called; title
     * and description always come from the AudioItem.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * Set by Audio154686_DownloadListener, only for error codes -3 and -1.
     */
    String failedSourceUrl;
    boolean showTrackInfo;

    public Audio154686() {
        super("154686", R.array.audio154686_files, R.array.audio154686_titles,
                R.array.audio154686_descriptions, R.array.audio154686_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio154686_PlaylistManager.buildLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        return Audio154686_PlaylistManager.buildExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio154686_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154686_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio154686_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new Audio154686_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio154686_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new Audio154686_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio154686_TrackInfoError(this);
    }

    /**
     * Passes infoTitle, infoArtist, infoAlbum, infoYear and infoDescription to the overload, in
     * that order.
     */
    void updateTrackInfo() {
        updateTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoDescription);
    }
}
