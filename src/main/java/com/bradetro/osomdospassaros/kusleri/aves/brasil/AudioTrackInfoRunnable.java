package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class AudioTrackInfoRunnable
  implements Runnable
{
  final Audio158750 activity;
  final AudioItem item;
  
  AudioTrackInfoRunnable(Audio158750 paramAudio158750, AudioItem paramAudioItem)
  {
    activity = paramAudio158750;
    item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // Fallback used without any lookup. Title and description come from the item, and every other
    // field is blank.
    activity.removeDialog(3);
    Audio158750.access$5300(activity);
    Audio158750.access$5500(activity);
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackComment = "";
    activity.trackDescription = item.description;
    Audio158750.access$5100(activity);
    activity.trackInfoReady = true;
    activity.showDialog(2);
  }
}
