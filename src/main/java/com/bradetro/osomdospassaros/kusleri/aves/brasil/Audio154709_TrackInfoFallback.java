/*
 * Shows the bound item's title and description on Audio154709 when no track info is applied. It
 * reopens the shortcut menu first and shows dialog 2 last.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154709_TrackInfoFallback
implements Runnable {
    final /* synthetic */ Audio154709 activity;
    final /* synthetic */ AudioItem item;

    Audio154709_TrackInfoFallback(Audio154709 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fills the same fields as a null result in Audio154709_TrackInfoCallback: only title and description
        // come from the item, and the rest are blank.
        this.activity.removeDialog(3);
        this.activity.removeOptionsMenu();
        // Attached straight after removal. The callback, by contrast, attaches it only after the
        // fields are set.
        this.activity.attachCreateShortcutOptionsMenu();
        Audio154709 target = this.activity;
        target.trackInfoTitle = this.item.title;
        target.trackInfoArtist = "";
        target.trackInfoAlbum = "";
        target.trackInfoGenre = "";
        target.trackInfoComment = "";
        target.trackInfoDescription = this.item.description;
        target.updateTrackInfo();
        // Written through this.activity, which is the same object as target.
        this.activity.trackInfoRequested = true;
        // Dialog 2 is shown only after all fields are set.
        this.activity.showDialog(2);
    }
}
