package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154707.
 */
public class Audio154707 extends AudioScreen {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    String downloadedFile;
    boolean savePending;

    public Audio154707() {
        super("154707", R.array.audio154707_files, R.array.audio154707_titles,
                R.array.audio154707_descriptions, R.array.audio154707_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio154707_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        return Audio154707_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio154707_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154707_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio154707_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new Audio154707$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio154707$17(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new Audio154707$18(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio154707$19(this);
    }

    static void access$3300(Audio154707 owner, AudioItem item, DownloadResult result) {
        owner.onTrackDownloaded(item, result);
    }

    static void access$5300(Audio154707 owner) {
        owner.removeOptionsMenu();
    }

    static void access$5100(Audio154707 owner) {
        owner.updateTrackInfo(owner.trackTitle, owner.trackArtist, owner.trackAlbum, owner.trackGenre, owner.trackUrl);
    }

    static void access$5500(Audio154707 owner) {
        owner.attachCreateShortcutOptionsMenu();
    }
}
