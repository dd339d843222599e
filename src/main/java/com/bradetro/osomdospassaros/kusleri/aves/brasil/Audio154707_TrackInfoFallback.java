/*
 * Fills Audio154707's track fields from the bound item alone, leaving artist, album, genre and
 * comment empty. It then refreshes the display and shows dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Fallback when no track info is used: like the null-info case of the callback, but attachCreateShortcutOptionsMenu
 * runs before the fields are set.
 */
final class Audio154707_TrackInfoFallback implements Runnable {
    final Audio154707 audio;
    final AudioItem item;

    Audio154707_TrackInfoFallback(Audio154707 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.removeOptionsMenu();
        audio.attachCreateShortcutOptionsMenu();

        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        // The path again feeds the fifth value of updateTrackInfo(), so title and path are the
        // only item-derived values shown.
        audio.trackUrl = item.path;

        audio.updateTrackInfo();
        // Set before the dialog is shown, as in the info callback.
        audio.savePending = true;

        audio.showDialog(2);
    }
}
