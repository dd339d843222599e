/*
 * Fills the Audio158750 track fields from the item alone, leaving artist, album, year and comment
 * blank, then refreshes, flags the info as ready and shows dialog 2. It re-adds the shortcut menu
 * before setting the fields.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class AudioTrackInfoRunnable
  implements Runnable
{
  final Audio158750 activity;
  final AudioItem item;
  
  AudioTrackInfoRunnable(Audio158750 audio, AudioItem audioItem)
  {
    activity = audio;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.removeOptionsMenu();
    activity.attachCreateShortcutOptionsMenu();
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackComment = "";
    activity.trackDescription = item.description;
    activity.updateTrackInfo();
    activity.trackInfoReady = true;
    activity.showDialog(2);
  }
}
