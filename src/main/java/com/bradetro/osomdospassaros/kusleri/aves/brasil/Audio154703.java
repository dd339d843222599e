package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154703.
 */
public class Audio154703 extends AudioScreen {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackPath;
    String downloadError;
    boolean showingTrackInfo;

    public Audio154703() {
        super("154703", R.array.audio154703_files, R.array.audio154703_titles,
                R.array.audio154703_descriptions, R.array.audio154703_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio154703_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        return Audio154703_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio154703_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154703_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio154703_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new Audio154703$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio154703$17(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new Audio154703$18(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio154703$19(this);
    }

    static void access$3300(Audio154703 owner, AudioItem item, DownloadResult result) {
        owner.onTrackDownloaded(item, result);
    }

    static void access$5300(Audio154703 owner) {
        owner.removeOptionsMenu();
    }

    static void access$5100(Audio154703 owner) {
        owner.updateTrackInfo(owner.trackTitle, owner.trackArtist, owner.trackAlbum, owner.trackYear, owner.trackPath);
    }

    static void access$5500(Audio154703 owner) {
        owner.attachCreateShortcutOptionsMenu();
    }
}
