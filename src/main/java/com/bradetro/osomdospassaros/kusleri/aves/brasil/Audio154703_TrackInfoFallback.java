/*
 * Item-only path for Audio154703. It removes dialog 3, swaps the options menu for the shortcut
 * menu, sets title and path from the item and empties artist, album, year and comment. Then it
 * refreshes the view, sets showingTrackInfo and shows dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154703_TrackInfoFallback implements Runnable {
    final AudioItem audioItem;
    final Audio154703 activity;

    Audio154703_TrackInfoFallback(Audio154703 audio154703, AudioItem audioItem) {
        this.activity = audio154703;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.removeOptionsMenu();
        this.activity.attachCreateShortcutOptionsMenu();
        this.activity.trackTitle = this.audioItem.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackPath = this.audioItem.path;
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
