/*
 * Failure path for a track-info lookup on Audio154711. It closes dialog 3 and shows a long toast,
 * leaving the fields and infoLoaded as they were.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

final class Audio154711_TrackInfoError
	implements Runnable
{
	final Audio154711 owner;

	Audio154711_TrackInfoError(Audio154711 audio1)
	{
		owner = audio1;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
