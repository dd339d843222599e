package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class AudioTrackInfoDownloadListener
  implements AudioFetcher.DownloadListener
{
  final Audio158750 activity;
  final AudioItem item;
  
  AudioTrackInfoDownloadListener(Audio158750 paramAudio158750, AudioItem paramAudioItem)
  {
    activity = paramAudio158750;
    item = paramAudioItem;
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only status codes -3 and -1 replace the activity's status message. All other codes are
    // ignored.
    if ((paramInt != -3) && (paramInt != -1)) {
      return;
    }
    activity.statusMessage = paramString;
  }
  
  @Override
  public final void onResult(DownloadResult paramAudioResult)
  {
    // Passes the result back to the activity together with the item it was requested for.
    Audio158750.access$3300(activity, item, paramAudioResult);
  }
}
