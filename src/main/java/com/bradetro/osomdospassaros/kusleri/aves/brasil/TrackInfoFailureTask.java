/*
 * Removes dialog 3 from audio and shows a long toast with the unable_to_get_track_info string.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {

    private final Audio154713 audio;

    public TrackInfoFailureTask(Audio154713 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
