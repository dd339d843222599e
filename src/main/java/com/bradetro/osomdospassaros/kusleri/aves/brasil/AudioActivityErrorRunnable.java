package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that the track information could not be fetched.
 */
final class AudioActivityErrorRunnable implements Runnable {

    final Audio154691 activity;

    AudioActivityErrorRunnable(Audio154691 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Unlike the other handlers, this leaves the options menu and the info fields unchanged.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
