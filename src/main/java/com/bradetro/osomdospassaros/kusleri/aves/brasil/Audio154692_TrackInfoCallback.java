/*
 * Handles a track-info lookup for one Audio154692 item. It closes dialog 3, removes the menu
 * through hideProgress, and fills the track fields from the item and any fetched info. It then
 * calls updateTrackInfo(), attaches the create-shortcut menu through resetTrackInfoDialog and
 * opens dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154692_TrackInfoCallback implements TrackInfoCallback
{
   final Audio154692 audio;
   final AudioItem item;

   Audio154692_TrackInfoCallback(Audio154692 audio, AudioItem item)
   {
      super();
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      audio.removeDialog(3);

      audio.hideProgress();

      audio.trackTitle = item.title;

      if (trackInfo != null)
      {
         audio.trackArtist = trackInfo.artist;
         audio.trackAlbum = trackInfo.album;
         audio.trackYear = trackInfo.year;
      }
      else
      {
         audio.trackArtist = "";
         audio.trackAlbum = "";
         audio.trackYear = "";
      }

      // The comment is always cleared, whether or not info was received.
      audio.trackComment = "";

      // The fifth display field here is the item's path, not a description.
      audio.trackFileName = item.path;

      // Fields are filled before showDialog(2) so the dialog opens with this track's values.
      audio.updateTrackInfo();

      audio.trackInfoShown = true;

      audio.resetTrackInfoDialog();
      audio.showDialog(2);
   }
}
