package com.bradetro.osomdospassaros.kusleri.aves.brasil;

import android.widget.Toast;

final class Audio154710$19 implements Runnable {
    final Audio154710 this$0;

    Audio154710$19(Audio154710 audio154710) {
        this.this$0 = audio154710;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dismisses dialog 3 and shows a long toast saying track info is unavailable.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
