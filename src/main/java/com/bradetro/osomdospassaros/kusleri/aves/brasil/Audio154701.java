package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154701.
 */
public class Audio154701 extends AudioScreen {

    String infoTitle;
    String infoAuthor;
    String infoLocation;
    String infoLicense;
    String infoNotes;
    String infoDescription;
    String downloadErrorMessage;
    boolean infoDialogRequested;

    public Audio154701() {
        super("154701", R.array.audio154701_files, R.array.audio154701_titles,
                R.array.audio154701_descriptions, R.array.audio154701_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio154701_PlaylistManager.buildLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        return Audio154701_PlaylistManager.buildExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio154701_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154701_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio154701_PlaylistManager.getPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new Audio154701$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio154701$17(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new Audio154701$18(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio154701$19(this);
    }

    static void access$3300(Audio154701 owner, AudioItem item, DownloadResult result) {
        owner.onTrackDownloaded(item, result);
    }

    static void access$5300(Audio154701 owner) {
        owner.removeOptionsMenu();
    }

    static void access$5100(Audio154701 owner) {
        owner.updateTrackInfo(owner.infoTitle, owner.infoAuthor, owner.infoLocation, owner.infoLicense, owner.infoDescription);
    }

    static void access$5500(Audio154701 owner) {
        owner.attachCreateShortcutOptionsMenu();
    }
}
