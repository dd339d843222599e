/*
 * Screen for sound set 158740. The constructor hands AudioScreen the id and the set's files,
 * titles, descriptions and track-types arrays. Intents, the current playlist and the prefix come
 * from Audio158740_PlaylistManager. The four factories return this screen's result, info, apply
 * and error handlers, each given this screen and, where there is one, the item. updateTrackInfo
 * pushes the stored info strings to the inherited five-argument form.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 158740.
 */
public class Audio158740 extends AudioScreen {

    String infoTitle;
    String infoPrimaryText;
    String infoSecondaryText;
    String infoDetailText;
    String infoExtraText;
    String infoDescription;
    String downloadErrorPath;
    boolean infoDialogOpen;

    public Audio158740() {
        super("158740", R.array.audio158740_files, R.array.audio158740_titles,
                R.array.audio158740_descriptions, R.array.audio158740_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio158740_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        // Resource ids come from AudioScreen's fields, and the last argument is always true for
        // this screen.
        return Audio158740_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio158740_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio158740_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio158740_PlaylistManager.getPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new AudioItemResultListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new ShowTrackInfoListener(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new ApplyTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new ShowTrackInfoErrorRunnable(this);
    }

    void updateTrackInfo() {
        // Order is infoTitle, infoPrimaryText, infoSecondaryText, infoDetailText, infoDescription;
        // values not yet set pass null.
        updateTrackInfo(infoTitle, infoPrimaryText, infoSecondaryText, infoDetailText, infoDescription);
    }
}
