/*
 * Screen for sound set 158744. Its constructor passes AudioScreen the id and the four resource
 * arrays for files, titles, descriptions and track types. Playlist access, intents and the prefix
 * go through Audio158744_PlaylistManager. Each factory builds a track-info dialog handler given
 * this screen and, for all but the error runnable, the item. updateTrackInfo hands the stored info
 * strings to AudioScreen's five-argument method.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 158744.
 */
public class Audio158744 extends AudioScreen {

    String infoTitle;
    String infoAuthor;
    String infoLicense;
    String infoSource;
    String infoNotes;
    String infoDescription;
    String downloadErrorMessage;
    boolean showingInfo;

    public Audio158744() {
        super("158744", R.array.audio158744_files, R.array.audio158744_titles,
                R.array.audio158744_descriptions, R.array.audio158744_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio158744_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        // Uses AudioScreen's resource ids; the final argument is always true for this screen.
        return Audio158744_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio158744_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio158744_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio158744_PlaylistManager.getPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new TrackInfoDialogDownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoDialogCallback(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new TrackInfoDialogRunnable(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new TrackInfoDialogErrorRunnable(this);
    }

    void updateTrackInfo() {
        // Order is infoTitle, infoAuthor, infoLicense, infoSource, infoDescription; unset fields
        // go in as null.
        updateTrackInfo(infoTitle, infoAuthor, infoLicense, infoSource, infoDescription);
    }
}
