/*
 * Screen for sound set 158750. The constructor gives AudioScreen the id and the set's files,
 * titles, descriptions and track-types arrays. Intents, playlist and prefix come from
 * Audio158750_PlaylistManager, whose prefix accessor is getPrefsPrefix. The factories create this
 * screen's download, info, fallback and error handlers, passing this screen and, where there is
 * one, the item. updateTrackInfo sends the stored track strings to AudioScreen's five-argument
 * method.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 158750.
 */
public class Audio158750 extends AudioScreen {

    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    String statusMessage;
    boolean trackInfoReady;

    public Audio158750() {
        super("158750", R.array.audio158750_files, R.array.audio158750_titles,
                R.array.audio158750_descriptions, R.array.audio158750_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio158750_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        // The resource ids are AudioScreen's fields; the last argument is always true here.
        return Audio158750_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio158750_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio158750_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio158750_PlaylistManager.getPrefsPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new AudioTrackInfoDownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new AudioTrackInfoCallback(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new AudioTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new AudioTrackInfoErrorRunnable(this);
    }

    void updateTrackInfo() {
        // Order is trackTitle, trackArtist, trackAlbum, trackYear, trackDescription; unset fields
        // pass null.
        updateTrackInfo(trackTitle, trackArtist, trackAlbum, trackYear, trackDescription);
    }
}
