/*
 * Failure runnable handed out by Audio154689.newErrorRunnable(); it changes no info field, leaves
 * showTrackInfo and the options menu alone and never opens dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast, using the owner as the Toast context.
 */
final class Audio154689_TrackInfoError
		implements
		Runnable
{
	
	// Constructor
	Audio154689_TrackInfoError (final Audio154689 owner) 
	{
		this.owner = owner;
	}
	
	@Override public final 
	void
	run()
	{
		this.owner.removeDialog (3);
		
		Toast.makeText (this.owner, 
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
		
	// Properties
	private final Audio154689 owner;
	
} // class
