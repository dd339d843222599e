package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154689.
 */
public class Audio154689 extends AudioScreen {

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
        return new Audio154689$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio154689$17(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new Audio154689$18(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio154689$19(this);
    }

    static void access$3300(Audio154689 owner, AudioItem item, DownloadResult result) {
        owner.onTrackDownloaded(item, result);
    }

    static void access$5300(Audio154689 owner) {
        owner.removeOptionsMenu();
    }

    static void access$5100(Audio154689 owner) {
        owner.updateTrackInfo(owner.infoTitle, owner.infoArtist, owner.infoAlbum, owner.infoYear, owner.infoDescription);
    }

    static void access$5500(Audio154689 owner) {
        owner.attachCreateShortcutOptionsMenu();
    }
}
