package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Fallback when no track info is used: like the null-info case of the callback, but access$5500
 * runs before the fields are set.
 */
final class Audio154707$18 implements Runnable {
    final Audio154707 audio;
    final AudioItem item;

    Audio154707$18(Audio154707 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio154707.access$5300(audio);
        Audio154707.access$5500(audio);

        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackUrl = item.path;

        Audio154707.access$5100(audio);
        // Set before the dialog is shown, as in the info callback.
        audio.savePending = true;

        audio.showDialog(2);
    }
}
