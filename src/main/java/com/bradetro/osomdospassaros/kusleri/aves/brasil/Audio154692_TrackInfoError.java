/*
 * Failure runnable for Audio154692 track-info lookups: it closes dialog 3 and shows a long
 * unable_to_get_track_info toast, leaving all track fields as they were.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

final class Audio154692_TrackInfoError implements Runnable
{
   final Audio154692 audio;

   Audio154692_TrackInfoError(Audio154692 audio)
   {
      this.audio = audio;
   }

   @Override
   public final void run()
   {
      audio.removeDialog(3);

      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
         .show();
   }
}
