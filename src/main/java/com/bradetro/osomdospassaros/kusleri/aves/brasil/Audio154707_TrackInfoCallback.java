/*
 * Applies a finished track-info lookup to Audio154707. It clears dialog 3 and the options menu,
 * copies the item and info values into the activity fields, and pushes them to the display. It
 * then reopens the shortcut menu and shows dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154707_TrackInfoCallback implements TrackInfoCallback {
    final Audio154707 audio;
    final AudioItem item;

    Audio154707_TrackInfoCallback(Audio154707 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Title and URL always come from the item. Without track info, artist, album and genre are
        // cleared to empty strings.
        audio.removeDialog(3);
        // Removed here and attached again only after the fields are filled.
        audio.removeOptionsMenu();
        audio.trackTitle = item.title;
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackGenre = trackInfo.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        // The comment is always cleared, whatever the track info holds.
        audio.trackComment = "";
        // trackUrl takes the item path, which updateTrackInfo() passes on as its fifth value.
        audio.trackUrl = item.path;

        audio.updateTrackInfo();
        audio.savePending = true;

        audio.attachCreateShortcutOptionsMenu();
        // Called after all track fields and savePending are set.
        audio.showDialog(2);
    }
}
