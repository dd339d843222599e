/*
 * Error path of Audio154714's track-info request: it dismisses dialog 3 and shows a message,
 * leaving the info fields and showingTrackInfo unchanged.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG.
 */
final class Audio154714_TrackInfoError implements Runnable {
	final Audio154714 owner;

	Audio154714_TrackInfoError(Audio154714 activity)
	{
		this.owner = activity;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
