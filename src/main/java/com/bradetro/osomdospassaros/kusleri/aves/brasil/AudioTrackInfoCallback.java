/*
 * Fills the Audio158750 track fields once track info arrives. It removes dialog 3 and the options
 * menu, then copies the item's title and description plus the info's artist, album and year, using
 * blanks when the info is null. Finally it refreshes, marks the info ready, re-adds the shortcut
 * menu and shows dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class AudioTrackInfoCallback
  implements TrackInfoCallback
{
  final Audio158750 activity;
  final AudioItem item;
  
  AudioTrackInfoCallback(Audio158750 audio, AudioItem audioItem)
  {
    activity = audio;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.removeOptionsMenu();
    activity.trackTitle = item.title;
    if (trackInfo != null)
    {
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
      activity.trackYear = trackInfo.year;
    }
    else
    {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
    }
    activity.trackComment = "";
    activity.trackDescription = item.description;
    activity.updateTrackInfo();
    activity.trackInfoReady = true;
    activity.attachCreateShortcutOptionsMenu();
    activity.showDialog(2);
  }
}
