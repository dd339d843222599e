package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 158747.
 */
public class Audio158747 extends AudioScreen {

    String infoTitle;
    String infoAuthor;
    String infoSource;
    String infoLicense;
    String infoNote;
    String infoDescription;
    String statusMessage;
    boolean infoReady;

    public Audio158747() {
        super("158747", R.array.audio158747_files, R.array.audio158747_titles,
                R.array.audio158747_descriptions, R.array.audio158747_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio158747_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        return Audio158747_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio158747_PlaylistManager.getPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio158747_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio158747_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new Audio158747$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio158747$17(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new Audio158747$18(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio158747$19(this);
    }

    static void access$3300(Audio158747 owner, AudioItem item, DownloadResult result) {
        owner.onTrackDownloaded(item, result);
    }

    static void access$5300(Audio158747 owner) {
        owner.removeOptionsMenu();
    }

    static void access$5100(Audio158747 owner) {
        owner.updateTrackInfo(owner.infoTitle, owner.infoAuthor, owner.infoSource, owner.infoLicense, owner.infoDescription);
    }

    static void access$5500(Audio158747 owner) {
        owner.attachCreateShortcutOptionsMenu();
    }
}
