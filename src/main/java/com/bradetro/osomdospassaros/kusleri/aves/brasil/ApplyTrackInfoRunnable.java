package com.bradetro.osomdospassaros.kusleri.aves.brasil;

    final class ApplyTrackInfoRunnable
        implements Runnable
    {

        final Audio158740 audio;
        final AudioItem item;

        ApplyTrackInfoRunnable(Audio158740 audio1, AudioItem audioitem)
        {
            audio = audio1;
            item = audioitem;
        }

        @Override
        public final void run()
        {
            // Gives the same fields as TrackInfoLoadedListener with null track info. Here
            // access$5500 runs before the fields are set, not after the flag.
            audio.removeDialog(3);
            Audio158740.access$5300(audio);
            Audio158740.access$5500(audio);
            audio.infoTitle = item.title;
            audio.infoPrimaryText = "";
            audio.infoSecondaryText = "";
            audio.infoDetailText = "";
            audio.infoExtraText = "";
            audio.infoDescription = item.description;
            Audio158740.access$5100(audio);
            audio.infoDialogOpen = true;
            audio.showDialog(2);
        }
    }
