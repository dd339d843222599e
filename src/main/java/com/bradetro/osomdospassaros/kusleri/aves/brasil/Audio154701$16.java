package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Download listener bound to one Audio154701 and the AudioItem being downloaded. The finished
 * result is passed on together with that item.
 */
final class Audio154701$16
    implements AudioFetcher.DownloadListener
{

	@Override
    public final void onResult(DownloadResult downloadresult  ) {
		Audio154701.access$3300(outer, item, downloadresult);
	}

	@Override
	public final void onError(String s, int i  ){
		// only the codes -3 and -1 keep the message
		if (i != -3 && i != -1)
	        return;

	    outer.downloadErrorMessage = s;
	    
	}

	Audio154701$16(Audio154701 audio154701 , AudioItem audioitem ) {
        super();
        outer = audio154701;
        item = audioitem;

	}

	final Audio154701 outer;

    final AudioItem item;

}
