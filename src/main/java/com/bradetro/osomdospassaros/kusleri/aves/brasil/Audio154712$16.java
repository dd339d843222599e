package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Forwards results to the outer object. For errors, only codes -1 and -3 keep the message.
 */
final class Audio154712$16 implements AudioFetcher.DownloadListener
{
    final Audio154712 outer;
    final AudioItem item;

    Audio154712$16(Audio154712 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult audioresult)
    {
        Audio154712.access$3300(outer, item, audioresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Codes other than -1 and -3 are ignored and leave downloadErrorMessage unchanged.
        switch(i)
        {
            case -1: 
            case -3: 
                outer.downloadErrorMessage = s;
                break;

            default:
                return;
        }
    }
}
