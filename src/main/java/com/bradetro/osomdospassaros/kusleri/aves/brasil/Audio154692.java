/*
 * Connects the shared AudioScreen flow to the 154692 resource arrays and
 * Audio154692_PlaylistManager. It wraps several inherited calls under names its helper classes
 * use: onAudioDownloaded forwards to onTrackDownloaded, hideProgress removes the options menu, and
 * resetTrackInfoDialog attaches the create-shortcut menu. The track-info callback and fallback
 * fill the track fields, call updateTrackInfo() and then open dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154692.
 */
public class Audio154692 extends AudioScreen {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    /**
     * Set to the item's path, not its description, by the track-info callback and fallback;
     * updateTrackInfo() passes it as the fifth argument.
     */
    String trackFileName;
    /**
     * Receives the message for error codes -3 and -1 from Audio154692_DownloadListener.
     */
    String lastErrorMessage;
    boolean trackInfoShown;

    public Audio154692() {
        super("154692", R.array.audio154692_files, R.array.audio154692_titles,
                R.array.audio154692_descriptions, R.array.audio154692_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio154692_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        return Audio154692_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio154692_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154692_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio154692_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new Audio154692_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio154692_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new Audio154692_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio154692_TrackInfoError(this);
    }

    void onAudioDownloaded(AudioItem item, DownloadResult result) {
        onTrackDownloaded(item, result);
    }

    /**
     * Calls removeOptionsMenu only; both track-info helpers call it before resetTrackInfoDialog
     * attaches the create-shortcut menu.
     */
    void hideProgress() {
        removeOptionsMenu();
    }

    void updateTrackInfo() {
        updateTrackInfo(trackTitle, trackArtist, trackAlbum, trackYear, trackFileName);
    }

    void resetTrackInfoDialog() {
        attachCreateShortcutOptionsMenu();
    }
}
