package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

/**
 * Failure runnable for an Audio154700 screen that shows the unable_to_get_track_info toast. It
 * changes no info fields and leaves infoRequested as it was.
 */
final class Audio154700_TrackInfoError
	implements Runnable
{
	final Audio154700 audio;

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Removes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	Audio154700_TrackInfoError(Audio154700 audio154700)
	{
		audio = audio154700;
	}
}
