/*
 * Fills Audio158740's track-info fields for one item and opens dialog 2 when the TrackInfo
 * callback arrives. It removes dialog 3 and the options menu, then takes the title and description
 * from the item and artist, album and year from the result. It calls updateTrackInfo, raises
 * infoDialogOpen, attaches the shortcut menu and shows the dialog.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

    final class ShowTrackInfoListener
        implements TrackInfoCallback
    {

        final Audio158740 audio;
        final AudioItem item;

        ShowTrackInfoListener(Audio158740 audio1, AudioItem audioitem)
        {
            audio = audio1;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
            audio.removeDialog(3);
            audio.removeOptionsMenu();
            audio.infoTitle = item.title;
            // A null trackinfo still opens dialog 2, with empty primary, secondary and detail
            // text.
            if(trackinfo != null)
            {
                audio.infoPrimaryText = trackinfo.artist;
                audio.infoSecondaryText = trackinfo.album;
                audio.infoDetailText = trackinfo.year;
            } else
            {
                audio.infoPrimaryText = "";
                audio.infoSecondaryText = "";
                audio.infoDetailText = "";
            }
            // Blanked on every call, so text from an earlier track never carries over.
            audio.infoExtraText = "";
            audio.infoDescription = item.description;
            audio.updateTrackInfo();
            // Set before showDialog(2) and after the text fields.
            audio.infoDialogOpen = true;
            audio.attachCreateShortcutOptionsMenu();
            audio.showDialog(2);
        }
    }
