/*
 * Failure runnable for an Audio154703 screen. It removes dialog 3 and shows a long
 * unable_to_get_track_info toast, without touching the track fields.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

final class Audio154703_TrackInfoError implements Runnable {
    final Audio154703 activity;

    Audio154703_TrackInfoError(Audio154703 audio154703) {
        this.activity = audio154703;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
