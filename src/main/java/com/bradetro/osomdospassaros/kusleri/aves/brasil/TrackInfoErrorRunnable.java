/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio154702 audio;

    TrackInfoErrorRunnable(Audio154702 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
