/*
 * Fills the activity's track information fields from the item and the fetched artist, album and
 * year, then refreshes the view, marks the info as loaded, reattaches the create-shortcut menu and
 * shows dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Closes the progress dialog and shows the track information dialog.
 */
final class AudioActivityTrackInfoCallback implements TrackInfoCallback {

    final Audio154691 activity;
    final AudioItem item;

    AudioActivityTrackInfoCallback(Audio154691 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.removeOptionsMenu();
        activity.infoTitle = item.title;
        // A null trackInfo leaves summary, source and notes as empty strings, the same values the
        // item-only runnable sets.
        if (trackInfo != null) {
            activity.infoSummary = trackInfo.artist;
            activity.infoSource = trackInfo.album;
            activity.infoNotes = trackInfo.year;
        } else {
            activity.infoSummary = "";
            activity.infoSource = "";
            activity.infoNotes = "";
        }
        activity.infoExtra = "";
        activity.infoDetails = item.description;
        activity.updateTrackInfo();
        activity.trackInfoLoaded = true;
        activity.attachCreateShortcutOptionsMenu();
        activity.showDialog(2);
    }

}
