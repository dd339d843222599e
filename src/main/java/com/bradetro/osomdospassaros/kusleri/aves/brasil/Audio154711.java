package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154711.
 */
public class Audio154711 extends AudioScreen {

    String itemTitle;
    String artist;
    String album;
    String genre;
    String sourceInfo;
    String itemDetail;
    String errorMessage;
    boolean infoLoaded;

    public Audio154711() {
        super("154711", R.array.audio154711_files, R.array.audio154711_titles,
                R.array.audio154711_descriptions, R.array.audio154711_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio154711_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        return Audio154711_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio154711_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154711_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio154711_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new Audio154711$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio154711$17(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new Audio154711$18(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio154711$19(this);
    }

    static void access$3300(Audio154711 owner, AudioItem item, DownloadResult result) {
        owner.onTrackDownloaded(item, result);
    }

    static void access$5300(Audio154711 owner) {
        owner.removeOptionsMenu();
    }

    static void access$5100(Audio154711 owner) {
        owner.updateTrackInfo(owner.itemTitle, owner.artist, owner.album, owner.genre, owner.itemDetail);
    }

    static void access$5500(Audio154711 owner) {
        owner.attachCreateShortcutOptionsMenu();
    }
}
