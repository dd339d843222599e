/*
 * Failure path of the track-info lookup for Audio154710. It binds only the owner, so no track
 * field and not trackLoaded is changed.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

final class Audio154710_TrackInfoError implements Runnable {
    final Audio154710 owner;

    Audio154710_TrackInfoError(Audio154710 audio154710) {
        this.owner = audio154710;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast saying track info is unavailable.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
