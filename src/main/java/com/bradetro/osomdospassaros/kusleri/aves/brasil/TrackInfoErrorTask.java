/*
 * Removes dialog 3 from the held Audio154717 and shows a long toast saying that the track info
 * could not be fetched.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio154717 outer;

    TrackInfoErrorTask(Audio154717 audio154717) {
        this.outer = audio154717;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
