/*
 * Applies a track-info lookup to an Audio154686 screen. It closes dialog 3, drops the current
 * options menu, and copies the item's title and description plus any fetched artist, album and
 * year into the screen's fields. It pushes them out through updateTrackInfo(), then attaches the
 * create-shortcut menu and opens dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Fills the owner's info fields from the fetched track info, then shows dialog 2.
 */
final class Audio154686_TrackInfoCallback
		implements
		TrackInfoCallback 
{
	
	// Constructor
	Audio154686_TrackInfoCallback (Audio154686 owner, AudioItem item) 
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo (final TrackInfo trackInfo)
	 
	{
		// Dialog 3 is removed before the info fields change.
		this.owner.removeDialog (3);
		// Removing the menu here pairs with the attachCreateShortcutOptionsMenu call further down,
		// so only one menu is attached at the end.
		this.owner.removeOptionsMenu ();
		this.owner.infoTitle = this.item.title;
		
		// Null info leaves artist, album and year empty. Comment is always empty.
		if (trackInfo != null) 
		{
			this.owner.infoArtist = trackInfo.artist;
			this.owner.infoAlbum = trackInfo.album;
			this.owner.infoYear = trackInfo.year;
		} 
		else 
		{
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoYear = "";
		}
		
		this.owner.infoComment = "";
		this.owner.infoDescription = this.item.description;

		this.owner.updateTrackInfo ();
		// Set before showDialog, so the flag is in place when dialog 2 opens.
		this.owner.showTrackInfo = true;

		this.owner.attachCreateShortcutOptionsMenu ();
		this.owner.showDialog (2);
	}
	
	// Properties
	private final Audio154686 owner;
	private final AudioItem item; 
	
} // class
