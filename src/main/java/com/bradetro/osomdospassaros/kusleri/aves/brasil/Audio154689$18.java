package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Same result as the $17 callback with no track info: artist, album, year and comment are empty.
 */
final class Audio154689$18
		implements
		Runnable
{
	
	// Constructor
	Audio154689$18 (final Audio154689 owner, final AudioItem item) 
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override public final 
	void
	run()
	{
		this.owner.removeDialog (3);
		Audio154689.access$5300 (this.owner);
		// Here access$5500 runs before the fields are filled, unlike in the callback.
		Audio154689.access$5500 (this.owner);
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoYear = "";
		this.owner.infoComment = "";
		this.owner.infoDescription = this.item.description;
		Audio154689.access$5100 (this.owner);
		this.owner.showTrackInfo = true;
		this.owner.showDialog (2);
	}
		
	// Properties
	private final Audio154689  owner;
	private final AudioItem 	 item;
		
} // class
