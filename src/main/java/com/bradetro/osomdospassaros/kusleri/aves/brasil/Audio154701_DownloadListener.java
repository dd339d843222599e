/*
 * Connects one AudioFetcher download to its Audio154701 screen. Results reach onTrackDownloaded
 * with the right item, and some failures leave their message in the screen's shared
 * downloadErrorMessage field.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Download listener bound to one Audio154701 and the AudioItem being downloaded. The finished
 * result is passed on together with that item.
 */
final class Audio154701_DownloadListener
    implements AudioFetcher.DownloadListener
{

	@Override
    public final void onResult(DownloadResult downloadresult  ) {
		outer.onTrackDownloaded(item, downloadresult);
	}

	@Override
	public final void onError(String message, int code  ){
		// only the codes -3 and -1 keep the message
		if (code != -3 && code != -1)
	        return;

	    // Each matching error overwrites the message left by the previous one.
	    outer.downloadErrorMessage = message;
	    
	}

	Audio154701_DownloadListener(Audio154701 audio154701 , AudioItem audioitem ) {
        super();
        outer = audio154701;
        item = audioitem;

	}

	/**
	 * Declared after the constructor, but assigned in it, so the field is set before either
	 * callback can run.
	 */
	final Audio154701 outer;

    final AudioItem item;

}
