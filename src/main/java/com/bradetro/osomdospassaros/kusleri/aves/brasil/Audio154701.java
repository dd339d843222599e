/*
 * Sound screen that wires the 154701 resource arrays and Audio154701_PlaylistManager into
 * AudioScreen, using the manager's build* intent methods and getPrefix. The factory overrides
 * create Audio154701 helpers bound to this screen and an item. Those helpers fill the info* fields
 * and call updateTrackInfo, which passes them to the inherited five-argument form.
 */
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
    /**
     * Set to true by both track-info helpers. Nothing in this class resets it.
     */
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
        return new Audio154701_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio154701_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new Audio154701_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio154701_TrackInfoError(this);
    }

    void updateTrackInfo() {
        // The author, location and license slots hold the track info's artist, album and year. The
        // last slot gets the item's description, not a path.
        updateTrackInfo(infoTitle, infoAuthor, infoLocation, infoLicense, infoDescription);
    }
}
