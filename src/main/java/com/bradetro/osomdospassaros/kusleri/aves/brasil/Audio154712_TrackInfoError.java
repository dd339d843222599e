/*
 * Failure path of the track-info lookup for Audio154712. It binds only the activity and leaves the
 * info fields and showingTrackInfo unchanged.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

final class Audio154712_TrackInfoError implements Runnable
{
    final Audio154712 outer;

    Audio154712_TrackInfoError(Audio154712 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed before the toast appears.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
