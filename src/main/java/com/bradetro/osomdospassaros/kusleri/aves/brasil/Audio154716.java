/*
 * Screen for sound set 154716. The constructor gives AudioScreen the id and the set's files,
 * titles, descriptions and track-types arrays. The overrides point the shared screen logic at
 * Audio154716_PlaylistManager for intents, the current playlist and the action prefix. The four
 * factories build this screen's download, info, fallback and error handlers, each given this
 * screen and, where there is one, the item. The helpers at the end only forward to inherited
 * members.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.content.Intent;

/**
 * Sound screen 154716.
 */
public class Audio154716 extends AudioScreen {

    String infoTitle;
    String infoArtist;
    String infoTrack;
    String infoAlbum;
    String infoNotes;
    String infoDescription;
    String downloadErrorMessage;
    boolean trackInfoReady;

    public Audio154716() {
        super("154716", R.array.audio154716_files, R.array.audio154716_titles,
                R.array.audio154716_descriptions, R.array.audio154716_track_types);
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audio154716_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Intent expandIntent(String fileName) {
        // Uses the resource ids held by AudioScreen, so the expanded view works from the same
        // arrays; the last argument is always true here.
        return Audio154716_PlaylistManager.createExpandIntent(this, fileName, filesResId, titlesResId,
                descriptionsResId, trackTypesResId, true);
    }

    @Override
    Playlist currentPlaylist() {
        return Audio154716_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio154716_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String managerPrefix() {
        return Audio154716_PlaylistManager.getActionPrefix();
    }

    @Override
    AudioFetcher.DownloadListener newDownloadListener(AudioItem item) {
        return new TrackInfoDownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoLoadedListener(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new EmptyTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new FailedTrackInfoRunnable(this);
    }

    /**
     * Static form of onTrackDownloaded; owner is dereferenced directly and must not be null.
     */
    static void onTrackInfoLoaded(Audio154716 owner, AudioItem item, DownloadResult result) {
        owner.onTrackDownloaded(item, result);
    }

    void removeTrackInfoListener() {
        removeOptionsMenu();
    }

    void updateTrackItem() {
        // Arguments go as title, artist, track, album, description; a field not yet set passes
        // null.
        updateTrackInfo(infoTitle, infoArtist, infoTrack, infoAlbum, infoDescription);
    }

    void refreshTrackInfoViews() {
        attachCreateShortcutOptionsMenu();
    }
}
