/*
 * Binds sound screen 154713 to Audio154713_PlaylistManager, whose intent and playlist accessors
 * here are newLoadIntent, newExpandIntent and get/setLoadedPlaylist. Its download and track-info
 * handlers are TrackDownloadListener, TrackInfoResultCallback, TrackInfoFallbackTask and
 * TrackInfoFailureTask. Each is given this activity and, except the failure task, the item.
 * updateTrackInfo() passes infoYear in the fourth slot, where the other screens pass a genre, and
 * infoFile as the fifth value.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154713.
 */
public class Audio154713 extends AudioScreen {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoFile;
    String downloadContentId;
    boolean showingInfoDialog;

    public Audio154713() {
        super("154713", R.array.audio154713_files, R.array.audio154713_titles,
                R.array.audio154713_descriptions, R.array.audio154713_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio154713_PlaylistManager.newLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        return Audio154713_PlaylistManager.newExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        // The playlist is held by the manager, not by this activity, so this class reads and
        // writes it only through these two accessors.
        return Audio154713_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154713_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio154713_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new TrackDownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoResultCallback(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new TrackInfoFallbackTask(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new TrackInfoFailureTask(this);
    }

    void updateTrackInfo() {
        updateTrackInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoFile);
    }
}
