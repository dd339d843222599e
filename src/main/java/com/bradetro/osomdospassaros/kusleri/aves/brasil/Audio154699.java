/*
 * Sound screen that plugs the 154699 resource arrays and Audio154699_PlaylistManager into
 * AudioScreen. It supplies its own behaviour by overriding the superclass hooks. Each hook either
 * delegates to the manager or builds one of the Audio154699 helper classes, bound to this screen
 * and, where needed, an item. Those helpers write the current* fields and then call the small
 * package methods at the end, which forward to inherited AudioScreen methods.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154699.
 */
public class Audio154699 extends AudioScreen {

    String currentTitle;
    String currentArtist;
    String currentAlbum;
    String currentDetails;
    String currentComment;
    String currentFile;
    String errorMessage;
    /**
     * Set to true by the track-info callback and by the fallback once the fields are filled.
     * Nothing in this class resets it.
     */
    boolean infoShown;

    public Audio154699() {
        super("154699", R.array.audio154699_files, R.array.audio154699_titles,
                R.array.audio154699_descriptions, R.array.audio154699_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio154699_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        // Passes the four resource ids stored by the superclass constructor, plus true as the last
        // argument.
        return Audio154699_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio154699_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154699_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio154699_PlaylistManager.prefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new Audio154699_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio154699_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new Audio154699_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio154699_TrackInfoError(this);
    }

    void handleAudioLoaded(AudioItem item, DownloadResult result) {
        onTrackDownloaded(item, result);
    }

    void clearTrackInfo() {
        removeOptionsMenu();
    }

    void applyTrackInfo() {
        // Pushes the fields into the inherited five-argument updateTrackInfo in the order title,
        // artist, album, details, file.
        updateTrackInfo(currentTitle, currentArtist, currentAlbum, currentDetails, currentFile);
    }

    void stopLoading() {
        attachCreateShortcutOptionsMenu();
    }
}
