/*
 * Fallback for an Audio154692 item with no fetched info. Artist, album, year and comment become
 * empty, and title and path come from the item. Dialog 2 opens after updateTrackInfo().
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154692_TrackInfoFallback implements Runnable
{
   final Audio154692 audio;
   final AudioItem item;

   Audio154692_TrackInfoFallback(Audio154692 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      audio.removeDialog(3);

      audio.hideProgress();

      // The create-shortcut menu is attached before the fields change, earlier than in the
      // callback.
      audio.resetTrackInfoDialog();

      audio.trackTitle = item.title;
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
      audio.trackComment = "";
      audio.trackFileName = item.path;

      audio.updateTrackInfo();

      audio.trackInfoShown = true;
      audio.showDialog(2);
   }
}
