/*
 * Error runnable for Audio154697 track-info lookups: it closes dialog 3 and shows a long
 * unable_to_get_track_info toast, with the screen as the Context.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

final class Audio154697_TrackInfoError implements Runnable {
    final Audio154697 audio;

    Audio154697_TrackInfoError(Audio154697 screen) 
    {
    	audio = screen;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
