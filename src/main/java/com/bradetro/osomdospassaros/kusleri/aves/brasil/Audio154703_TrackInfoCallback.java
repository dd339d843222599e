/*
 * Fills the Audio154703 screen's track fields for one item and then shows dialog 2. Title and path
 * come from the item, and artist, album and year come from trackInfo. The steps run in a fixed
 * order: remove dialog 3 and the options menu, set the fields, refresh through updateTrackInfo,
 * set showingTrackInfo, attach the shortcut menu, then show dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154703_TrackInfoCallback implements TrackInfoCallback {
    final Audio154703 activity;
    final AudioItem audioItem;

    Audio154703_TrackInfoCallback(Audio154703 audio154703, AudioItem audioItem) {
        this.activity = audio154703;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.removeOptionsMenu();
        this.activity.trackTitle = this.audioItem.title;
        // Without track info, artist, album and year are cleared so values from an earlier track
        // don't show. The comment is always cleared.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackComment = "";
        this.activity.trackPath = this.audioItem.path;
        this.activity.updateTrackInfo();
        // showingTrackInfo becomes true on both the null and the non-null path.
        this.activity.showingTrackInfo = true;
        this.activity.attachCreateShortcutOptionsMenu();
        this.activity.showDialog(2);
    }
}
