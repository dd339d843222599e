/*
 * Fills Audio154713's info fields for one item and opens dialog 2, removing dialog 3 and the
 * options menu first and attaching the shortcut menu last. Title and file path always come from
 * the item. Artist, album and year come from the TrackInfo, or are blank when it is null, and the
 * comment is always blank.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Callback that fills in the track info dialog once the track info is known.
 */
final class TrackInfoResultCallback implements TrackInfoCallback {

    private final Audio154713 audio;
    private final AudioItem item;

    TrackInfoResultCallback(Audio154713 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, so it is gone before dialog 2 opens.
        audio.removeDialog(3);
        audio.removeOptionsMenu();
        audio.infoTitle = item.title;
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoFile = item.path;
        audio.updateTrackInfo();
        // Set before showDialog(2), so the flag is already true while dialog 2 is being created.
        audio.showingInfoDialog = true;
        audio.attachCreateShortcutOptionsMenu();
        audio.showDialog(2);
    }
}
