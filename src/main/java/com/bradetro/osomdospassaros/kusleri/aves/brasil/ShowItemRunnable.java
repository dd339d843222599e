/*
 * Shows track details for an item without a metadata lookup. It dismisses dialog 3, switches to
 * the create-shortcut options menu, fills only title and path while blanking the other track
 * fields, refreshes the track info and opens dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class ShowItemRunnable implements Runnable {
    final Audio154702 audio;
    final AudioItem item;

    ShowItemRunnable(Audio154702 audio, AudioItem it) {
        this.audio = audio;
        this.item = it;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        this.audio.removeOptionsMenu();
        this.audio.attachCreateShortcutOptionsMenu();

        // All track fields are assigned before updateTrackInfo and showDialog run, so stale values
        // from a previous item are not shown.
        this.audio.trackTitle = item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackGenre = "";
        this.audio.trackPath = item.path;

        this.audio.updateTrackInfo();

        audio.showingTrackDetails = true;
        this.audio.showDialog(2);
    }
}
