/*
 * Belongs to a single download of one item on Audio154712. onResult always passes that item, along
 * with the result, to onTrackDownloaded.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Forwards results to the outer object. For errors, only codes -1 and -3 keep the message.
 */
final class Audio154712_DownloadListener implements AudioFetcher.DownloadListener
{
    final Audio154712 outer;
    final AudioItem item;

    Audio154712_DownloadListener(Audio154712 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult audioresult)
    {
        outer.onTrackDownloaded(item, audioresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Codes other than -1 and -3 are ignored and leave downloadErrorMessage unchanged.
        switch(code)
        {
            case -1: 
            case -3: 
                outer.downloadErrorMessage = message;
                // break and return both end the method here; a later -1 or -3 error overwrites the
                // stored message.
                break;

            default:
                return;
        }
    }
}
