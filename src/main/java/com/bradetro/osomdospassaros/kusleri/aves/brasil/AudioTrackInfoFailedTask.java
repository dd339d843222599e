/*
 * A Runnable that, when run, removes dialog 3 from the given Audio154706 and shows a long Toast
 * with the unable_to_get_track_info string.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

final class AudioTrackInfoFailedTask implements Runnable {

  final Audio154706 audio;

  AudioTrackInfoFailedTask(Audio154706 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
      // Close the track information dialog.
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
