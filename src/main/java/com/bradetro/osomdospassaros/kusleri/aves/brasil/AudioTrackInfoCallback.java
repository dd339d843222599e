package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class AudioTrackInfoCallback
  implements TrackInfoCallback
{
  final Audio158750 activity;
  final AudioItem item;
  
  AudioTrackInfoCallback(Audio158750 paramAudio158750, AudioItem paramAudioItem)
  {
    activity = paramAudio158750;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    activity.removeDialog(3);
    Audio158750.access$5300(activity);
    activity.trackTitle = item.title;
    // Without track info, artist, album and year are blanked, so values from an earlier track are
    // not shown.
    if (paramTrackInfo != null)
    {
      activity.trackArtist = paramTrackInfo.artist;
      activity.trackAlbum = paramTrackInfo.album;
      activity.trackYear = paramTrackInfo.year;
    }
    else
    {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
    }
    activity.trackComment = "";
    activity.trackDescription = item.description;
    Audio158750.access$5100(activity);
    // Marked ready before the dialog is shown, so the dialog sees the filled fields.
    activity.trackInfoReady = true;
    Audio158750.access$5500(activity);
    activity.showDialog(2);
  }
}
