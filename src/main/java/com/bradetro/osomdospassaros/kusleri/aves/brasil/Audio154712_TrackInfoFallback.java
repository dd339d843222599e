/*
 * Shows Audio154712's bound item with only title and path filled when no track info is applied. It
 * then sets showingTrackInfo and opens dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154712_TrackInfoFallback implements Runnable
{
    final Audio154712 outer;
    final AudioItem item;

    Audio154712_TrackInfoFallback(Audio154712 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same as the TrackInfoCallback path with null info, except attachCreateShortcutOptionsMenu runs before the
        // fields are filled rather than after.
        outer.removeDialog(3);
        outer.removeOptionsMenu();
        outer.attachCreateShortcutOptionsMenu();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        // All five displayed fields are set by this point, so the display never shows values left
        // from an earlier item.
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
