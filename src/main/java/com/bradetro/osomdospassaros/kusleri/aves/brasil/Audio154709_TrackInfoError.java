/*
 * Handles a failed track-info lookup on Audio154709 by closing dialog 3 and telling the user with
 * a toast.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

final class Audio154709_TrackInfoError
implements Runnable {
    /**
     * The only state held; no item is needed, since nothing item-specific is written.
     */
    final /* synthetic */ Audio154709 activity;

    Audio154709_TrackInfoError(Audio154709 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Only dialog 3 is removed and a long toast is shown; the track info fields stay
        // unchanged.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
