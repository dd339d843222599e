/*
 * Ends a failed track-info request. It removes dialog 3, the id AudioScreen uses for its progress
 * dialog, and shows a long toast.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

final class FailedTrackInfoRunnable implements Runnable {
	final Audio154716 audio;

    FailedTrackInfoRunnable(Audio154716 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
		// audio serves as the Toast Context, so Audio154716 must be a Context.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
