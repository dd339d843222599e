/*
 * As a Runnable it can be posted to the main thread, where the dialog and toast calls must run.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class TrackInfoDialogErrorRunnable implements Runnable {
	final Audio158744 audio;

	TrackInfoDialogErrorRunnable(final Audio158744 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}

}
