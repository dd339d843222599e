/*
 * Error path for an Audio154698 screen. The screen serves as the Toast context, and the track
 * fields and showTrackInfo keep whatever values they already had.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. Dialog 2 is not shown on this path.
 */
final class Audio154698_TrackInfoError implements Runnable {
    final Audio154698 outer;

    Audio154698_TrackInfoError(Audio154698 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
