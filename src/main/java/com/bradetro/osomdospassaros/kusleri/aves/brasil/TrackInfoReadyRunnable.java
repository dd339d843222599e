/*
 * Runnable that fills the activity with blank track details for the given item, using its path as
 * both track and cover URL, then marks it loaded and shows dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class TrackInfoReadyRunnable implements Runnable
   {
      final Audio154704 outer;
      final AudioItem item;

      TrackInfoReadyRunnable(Audio154704 activity, AudioItem item)
      {
         this.outer = activity;
         this.item = item;
      }

      @Override
      public final void run()
      {
         this.outer.removeDialog(3);
         Audio154704.clearTrackInfo(this.outer);
         // Here refreshDisplay runs before the fields below are set and before loaded becomes
         // true.
         Audio154704.refreshDisplay(this.outer);
         this.outer.trackUrl = this.item.path;
         this.outer.artist = "";
         this.outer.album = "";
         this.outer.genre = "";
         this.outer.lyrics = "";
         this.outer.coverUrl = this.item.path;
         Audio154704.updateTrackViews(this.outer);
         this.outer.loaded = true;
         this.outer.showDialog(2);
      }
   }
