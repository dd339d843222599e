/*
 * Fills the activity's track information fields from the item alone, blanking summary, source,
 * notes and extra, then refreshes the view, marks the info as loaded and shows dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Closes the progress dialog and shows the track information dialog without extra details.
 */
final class AudioActivityInfoRunnable implements Runnable {

    final Audio154691 activity;
    final AudioItem item;

    AudioActivityInfoRunnable(Audio154691 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.removeOptionsMenu();
        activity.attachCreateShortcutOptionsMenu();
        activity.infoTitle = item.title;
        activity.infoSummary = "";
        activity.infoSource = "";
        activity.infoNotes = "";
        activity.infoExtra = "";
        activity.infoDetails = item.description;
        // Runs only after every info field is assigned; trackInfoLoaded is set before dialog 2
        // opens.
        activity.updateTrackInfo();
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }

}
