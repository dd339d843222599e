/*
 * Error path for Audio158747's track-info request: it drops dialog 3 and shows a toast, touching
 * no info field and leaving infoReady as it was.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

final class Audio158747_TrackInfoError implements Runnable {

	Audio158747_TrackInfoError(Audio158747 audio158747)
	{
		owner = audio158747;

	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio158747 owner;
}
