/*
 * Error path for Audio154719's track-info request: it dismisses dialog 3 and tells the user the
 * info could not be fetched.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

final class Audio154719_TrackInfoError implements Runnable {
    private final Audio154719 outer;

    Audio154719_TrackInfoError(Audio154719 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. No info fields are touched, and dialog 2 is not
        // shown.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
