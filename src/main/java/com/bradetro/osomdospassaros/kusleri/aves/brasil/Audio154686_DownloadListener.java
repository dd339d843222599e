/*
 * Per-item download listener for an Audio154686 screen. A successful result goes to
 * onTrackDownloaded together with the item the listener was created for. An error stores the
 * source URL on the screen only when its code is -3 or -1.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Download listener bound to one owner and one item.
 */
final class Audio154686_DownloadListener
		implements
		AudioFetcher.DownloadListener 
{
	
	// Constructor
	Audio154686_DownloadListener (final Audio154686 owner, final AudioItem item) 
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override public final 
	void
	onResult (final DownloadResult audioResult) 
	{
		// Hands the result to the owner together with the item it was requested for.
		this.owner.onTrackDownloaded (this.item, audioResult);
	}
	
	@Override public final
	void
	onError   (
		final String sourceUrl, 
		final int 			statusCode
		) 
	{
		// Only codes -3 and -1 record the failing URL. Other codes leave failedSourceUrl
		// unchanged.
		if (statusCode != -3 && statusCode != -1)
		{
			return;
		}
		
		// A later matching error overwrites any URL stored before.
		this.owner.failedSourceUrl = sourceUrl;
	}
		
	// Properties
	private final Audio154686  	  owner;
	private final AudioItem 	   	  item; 
	
} // class
