package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154698.
 */
public class Audio154698 extends AudioScreen {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    String downloadFilename;
    boolean showTrackInfo;

    public Audio154698() {
        super("154698", R.array.audio154698_files, R.array.audio154698_titles,
                R.array.audio154698_descriptions, R.array.audio154698_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio154698_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        return Audio154698_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio154698_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154698_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio154698_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new Audio154698$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio154698$17(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new Audio154698$18(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio154698$19(this);
    }

    static void access$3300(Audio154698 owner, AudioItem item, DownloadResult result) {
        owner.onTrackDownloaded(item, result);
    }

    static void access$5300(Audio154698 owner) {
        owner.removeOptionsMenu();
    }

    static void access$5100(Audio154698 owner) {
        owner.updateTrackInfo(owner.trackTitle, owner.trackArtist, owner.trackAlbum, owner.trackGenre, owner.trackDescription);
    }

    static void access$5500(Audio154698 owner) {
        owner.attachCreateShortcutOptionsMenu();
    }
}
