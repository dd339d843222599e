/*
 * Closes dialog 3 on Audio158740 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

    final class ShowTrackInfoErrorRunnable
        implements Runnable
    {

        final Audio158740 audio;

        ShowTrackInfoErrorRunnable(Audio158740 audio1)
        {
            audio = audio1;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
        }
    }
