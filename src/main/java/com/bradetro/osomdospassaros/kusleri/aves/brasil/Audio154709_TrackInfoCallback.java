/*
 * Runs when a track-info lookup for Audio154709 finishes; info may be null. It closes dialog 3 and
 * the options menu, then fills title, artist, album, genre, comment and description on the
 * activity. It passes them to the display with updateTrackInfo() and flags trackInfoRequested. It
 * reattaches the shortcut menu before dialog 2 opens.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Fills the activity's track info fields from the lookup result, then shows dialog 2.
 */
final class Audio154709_TrackInfoCallback
implements TrackInfoCallback {
    final /* synthetic */ Audio154709 activity;
    final /* synthetic */ AudioItem item;

    Audio154709_TrackInfoCallback(Audio154709 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.removeOptionsMenu();
        // The local target is reassigned to the same activity in each branch, so every write lands
        // on one object.
        Audio154709 target = this.activity;
        target.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and genre so values from an earlier item are not
        // shown. Title and description always come from the item.
        if (info != null) {
            target = this.activity;
            target.trackInfoArtist = info.artist;
            target.trackInfoAlbum = info.album;
            target.trackInfoGenre = info.genre;
        } else {
            target = this.activity;
            target.trackInfoArtist = "";
            target.trackInfoAlbum = "";
            target.trackInfoGenre = "";
        }
        // Cleared on every call, whether or not info is present.
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfo();
        // Set before showDialog(2) is called.
        this.activity.trackInfoRequested = true;
        // Reattached only after the fields and the flag are in place.
        this.activity.attachCreateShortcutOptionsMenu();
        this.activity.showDialog(2);
    }
}
