/*
 * Failure runnable for an Audio154701 screen. It removes dialog 3 and shows the
 * unable_to_get_track_info toast, leaving the info fields and infoDialogRequested untouched.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

final class Audio154701_TrackInfoError
    implements Runnable
{
	
	Audio154701_TrackInfoError(Audio154701 audio154701  ) {
        super();
        outer = audio154701;

	}

	final Audio154701 outer;

	@Override
	public final void run() {
	    outer.removeDialog(3);
	    // A duration of 1 is Toast.LENGTH_LONG.
	    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

}
