/*
 * Failure path of the track-info lookup for Audio154707, run as a plain Runnable with only the
 * activity bound.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast; no track fields or pending-save flag are touched.
 */
final class Audio154707_TrackInfoError implements Runnable {
    final Audio154707 audio;

    Audio154707_TrackInfoError(Audio154707 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The activity serves as the Context for the toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
