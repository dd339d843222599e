package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

final class Audio154697$19 implements Runnable {
    final com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio154697 audio;

    Audio154697$19(com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio154697 a) 
    {
    	audio = a;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, com.bradetro.osomdospassaros.kusleri.aves.brasil.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
