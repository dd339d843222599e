/*
 * Failure runnable for an Audio154699 screen. It removes dialog 3 and shows a long
 * unable_to_get_track_info toast, with the screen as the context.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

/*package*/ final class Audio154699_TrackInfoError implements Runnable {
	final Audio154699 audio;

	/*package*/ Audio154699_TrackInfoError(Audio154699 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Unlike the other paths, this leaves the track info untouched and opens no dialog.
		audio.removeDialog(3);
		final Toast t = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		t.show();
	}
}
