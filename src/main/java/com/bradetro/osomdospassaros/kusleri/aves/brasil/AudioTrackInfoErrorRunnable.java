/*
 * Handles a failed track-info lookup: it removes dialog 3 on the Audio158750 instance and shows a
 * long toast saying the info is unavailable.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable
  implements Runnable
{
  final Audio158750 activity;
  
  AudioTrackInfoErrorRunnable(Audio158750 audio)
  {
    activity = audio;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
