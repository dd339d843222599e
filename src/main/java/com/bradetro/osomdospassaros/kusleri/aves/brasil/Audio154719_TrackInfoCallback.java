/*
 * Builds Audio154719's info dialog from a fetched TrackInfo. It removes dialog 3 and the options
 * menu, takes infoName and infoDescription from the item, and takes infoTitle, infoArtist and
 * infoAlbum from the info. It then applies them through updateTrackInfo and reattaches the
 * shortcut menu before showing dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154719_TrackInfoCallback implements TrackInfoCallback {
    private final Audio154719 outer;
    private final AudioItem trackItem;

    Audio154719_TrackInfoCallback(Audio154719 audio, AudioItem item) {
        this.outer = audio;
        this.trackItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.removeOptionsMenu();
        // infoName holds the item's own title, while infoTitle below holds the title from the
        // info, so the two can differ.
        this.outer.infoName = this.trackItem.title;
        // With no track info, title, artist and album become empty strings instead of keeping old
        // values.
        if (trackInfo != null) {
            this.outer.infoTitle = trackInfo.title;
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
        } else {
            this.outer.infoTitle = "";
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
        }
        // The comment field is always cleared, even when track info is present.
        this.outer.infoComment = "";
        this.outer.infoDescription = this.trackItem.description;
        this.outer.updateTrackInfo();
        // All info fields are filled and infoReady is set before dialog 2 is shown.
        this.outer.infoReady = true;
        this.outer.attachCreateShortcutOptionsMenu();
        this.outer.showDialog(2);
    }
}
