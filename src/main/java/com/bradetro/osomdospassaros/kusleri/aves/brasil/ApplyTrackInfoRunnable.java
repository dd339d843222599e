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
            // attachCreateShortcutOptionsMenu runs before the fields are set, not after the flag.
            audio.removeDialog(3);
            audio.removeOptionsMenu();
            audio.attachCreateShortcutOptionsMenu();
            audio.infoTitle = item.title;
            audio.infoPrimaryText = "";
            audio.infoSecondaryText = "";
            audio.infoDetailText = "";
            audio.infoExtraText = "";
            audio.infoDescription = item.description;
            audio.updateTrackInfo();
            audio.infoDialogOpen = true;
            audio.showDialog(2);
        }
    }
