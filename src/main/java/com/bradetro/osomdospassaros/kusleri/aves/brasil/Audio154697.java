/*
 * Connects the shared AudioScreen flow to the 154697 resource arrays and
 * Audio154697_PlaylistManager. Its helper classes call package-level static methods that take the
 * screen as owner. handleDownloadResult forwards to onTrackDownloaded, clearTrackInfo removes the
 * options menu, applyTrackInfo pushes the info fields through the inherited five-argument
 * updateTrackInfo, and updatePlayer attaches the create-shortcut menu. The callback runs them as
 * clearTrackInfo, applyTrackInfo, updatePlayer, then opens dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154697.
 */
public class Audio154697 extends AudioScreen {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    /**
     * Filled from trackInfo.genre, or with an empty string, and passed as the fourth argument by
     * applyTrackInfo.
     */
    String infoGenre;
    String infoNotes;
    String infoDescription;
    String downloadErrorMessage;
    boolean trackInfoShown;

    public Audio154697() {
        super("154697", R.array.audio154697_files, R.array.audio154697_titles,
                R.array.audio154697_descriptions, R.array.audio154697_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio154697_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        return Audio154697_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio154697_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154697_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio154697_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new Audio154697_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio154697_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new Audio154697_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio154697_TrackInfoError(this);
    }

    static void handleDownloadResult(Audio154697 owner, AudioItem item, DownloadResult result) {
        owner.onTrackDownloaded(item, result);
    }

    /**
     * Only removes the options menu; the info fields keep their values until the caller overwrites
     * them.
     */
    static void clearTrackInfo(Audio154697 owner) {
        owner.removeOptionsMenu();
    }

    static void applyTrackInfo(Audio154697 owner) {
        owner.updateTrackInfo(owner.infoTitle, owner.infoArtist, owner.infoAlbum, owner.infoGenre, owner.infoDescription);
    }

    /**
     * Only attaches the create-shortcut options menu.
     */
    static void updatePlayer(Audio154697 owner) {
        owner.attachCreateShortcutOptionsMenu();
    }
}
