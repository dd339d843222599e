/*
 * Runnable from newErrorRunnable() for a failed track-info lookup on Audio154690; it touches no
 * info field and opens no dialog.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

final class Audio154690_TrackInfoError implements Runnable {
	final Audio154690 outer;

	Audio154690_TrackInfoError(final Audio154690 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
