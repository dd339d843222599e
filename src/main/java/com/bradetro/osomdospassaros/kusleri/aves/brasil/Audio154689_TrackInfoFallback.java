/*
 * Runnable from newFallbackRunnable() that shows track info for one Audio154689 item when there is
 * no fetched data. The title and description come from the item, and every other info field is
 * empty. It then calls updateTrackInfo(), sets showTrackInfo and opens dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Same result as Audio154689_TrackInfoCallback with no track info: artist, album, year and comment are empty.
 */
final class Audio154689_TrackInfoFallback
		implements
		Runnable
{
	
	// Constructor
	Audio154689_TrackInfoFallback (final Audio154689 owner, final AudioItem item) 
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override public final 
	void
	run()
	{
		// Dialog 3 closes and the menu is removed first, before anything else on the screen
		// changes.
		this.owner.removeDialog (3);
		this.owner.removeOptionsMenu ();
		// Here attachCreateShortcutOptionsMenu runs before the fields are filled, unlike in the callback.
		this.owner.attachCreateShortcutOptionsMenu ();
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoYear = "";
		this.owner.infoComment = "";
		this.owner.infoDescription = this.item.description;
		this.owner.updateTrackInfo ();
		this.owner.showTrackInfo = true;
		this.owner.showDialog (2);
	}
		
	// Properties
	private final Audio154689  owner;
	private final AudioItem 	 item;
		
} // class
