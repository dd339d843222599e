/*
 * Runnable that reports a failed track info lookup: it closes dialog 3 on the given activity and
 * shows a long toast with a fixed message.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
   {
      final Audio154704 outer;

      TrackInfoFailedRunnable(Audio154704 activity)
      {
         this.outer = activity;
      }

      @Override
      public final void run()
      {
         this.outer.removeDialog(3);
         Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
      }
   }
