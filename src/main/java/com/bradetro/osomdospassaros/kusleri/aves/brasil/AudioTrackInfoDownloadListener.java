/*
 * Hands one item's fetch outcome to activity's onTrackDownloaded, on the fetcher's thread.
 * AudioFetcher reports onError before onResult, so statusMessage is already set when the null
 * result arrives. The message AudioFetcher passes is the failed address.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class AudioTrackInfoDownloadListener
  implements AudioFetcher.DownloadListener
{
  final Audio158750 activity;
  final AudioItem item;
  
  AudioTrackInfoDownloadListener(Audio158750 audio, AudioItem audioItem)
  {
    activity = audio;
    item = audioItem;
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only status codes -3 and -1 replace the activity's status message. All other codes are
    // ignored.
    if ((code != -3) && (code != -1)) {
      return;
    }
    activity.statusMessage = message;
  }
  
  @Override
  public final void onResult(DownloadResult result)
  {
    // Passes the result back to the activity together with the item it was requested for.
    activity.onTrackDownloaded(item, result);
  }
}
