/*
 * Receives the result of a track info lookup and fills the audio activity's track fields from it.
 * Title and path come from the item; artist, album and year come from the lookup, or are blanked
 * when it returned null. Genre is always cleared. It then refreshes the info, reattaches the
 * create-shortcut menu and opens dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class TrackInfoLoadListener implements TrackInfoCallback {
    final Audio154702 audio;
    final AudioItem item;

    TrackInfoLoadListener(Audio154702 audio, AudioItem it) {
        this.audio = audio;
        this.item = it;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        audio.removeDialog(3);
        this.audio.removeOptionsMenu();
        audio.trackTitle = item.title;

        // A null result still shows the dialog with empty metadata rather than failing.
        if (ti != null) {
            this.audio.trackArtist = ti.artist;
            this.audio.trackAlbum = ti.album;
            this.audio.trackYear = ti.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }

        this.audio.trackGenre = "";
        this.audio.trackPath = item.path;

        this.audio.updateTrackInfo();

        audio.showingTrackDetails = true;

        // Unlike ShowItemRunnable, the shortcut menu is attached here after the track info update
        // rather than before it.
        this.audio.attachCreateShortcutOptionsMenu();

        this.audio.showDialog(2);
    }
}
