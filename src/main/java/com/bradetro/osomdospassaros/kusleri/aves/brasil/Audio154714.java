package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154714.
 */
public class Audio154714 extends AudioScreen {

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    String downloadFilename;
    boolean showingTrackInfo;

    public Audio154714() {
        super("154714", R.array.audio154714_files, R.array.audio154714_titles,
                R.array.audio154714_descriptions, R.array.audio154714_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio154714_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        return Audio154714_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio154714_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154714_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio154714_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new Audio154714$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio154714$17(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new Audio154714$18(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio154714$19(this);
    }

    static void access$3300(Audio154714 owner, AudioItem item, DownloadResult result) {
        owner.onTrackDownloaded(item, result);
    }

    static void access$5300(Audio154714 owner) {
        owner.removeOptionsMenu();
    }

    static void access$5100(Audio154714 owner) {
        owner.updateTrackInfo(owner.infoTitle, owner.infoArtist, owner.infoAlbum, owner.infoYear, owner.infoPath);
    }

    static void access$5500(Audio154714 owner) {
        owner.attachCreateShortcutOptionsMenu();
    }
}
