/*
 * Binds sound screen 154707 to Audio154707_PlaylistManager and to its own download and track-info
 * handlers. The constructor passes the id string and four array resource ids to AudioScreen. Each
 * override either delegates to the manager or builds a handler that holds this activity and, where
 * there is one, the given item. The handlers write the track fields below directly, and
 * updateTrackInfo() then passes title, artist, album, genre and URL to the inherited five-argument
 * form.
 */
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
    /**
     * Set by the download listener's onError to the reported path, for codes -1 and -3 only.
     */
    String downloadedFile;
    /**
     * Set true by both the callback and the fallback just before dialog 2 is shown; nothing here
     * resets it.
     */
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
        return new Audio154707_DownloadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio154707_TrackInfoCallback(this, item);
    }

    @Override
    Runnable newFallbackRunnable(AudioItem item) {
        return new Audio154707_TrackInfoFallback(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audio154707_TrackInfoError(this);
    }

    void updateTrackInfo() {
        // Reads the fields as they stand, so the handlers fill them before calling this. The fifth
        // value is the item path kept in trackUrl.
        updateTrackInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackUrl);
    }
}
