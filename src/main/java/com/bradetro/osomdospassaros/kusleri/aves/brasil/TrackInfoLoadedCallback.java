/*
 * Callback that applies a track info result to the activity for one item, sets the track and cover
 * URLs from the item's path, marks the activity loaded and then shows dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class TrackInfoLoadedCallback implements TrackInfoCallback
   {
      final Audio154704 outer;
      final AudioItem item;

      TrackInfoLoadedCallback(Audio154704 activity, AudioItem item)
      {
         this.outer = activity;
         this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo info)
      {
         this.outer.removeDialog(3);
         Audio154704.clearTrackInfo(this.outer);
         this.outer.trackUrl = this.item.path;
         // A null info blanks artist, album and genre with empty strings instead of failing.
         if (info != null)
         {
            this.outer.artist = info.artist;
            this.outer.album = info.album;
            this.outer.genre = info.genre;
         }
         else
         {
            this.outer.artist = "";
            this.outer.album = "";
            this.outer.genre = "";
         }
         this.outer.lyrics = "";
         this.outer.coverUrl = this.item.path;
         Audio154704.updateTrackViews(this.outer);
         // Unlike TrackInfoReadyRunnable, refreshDisplay runs after loaded is set to true.
         this.outer.loaded = true;
         Audio154704.refreshDisplay(this.outer);
         this.outer.showDialog(2);
      }
   }
