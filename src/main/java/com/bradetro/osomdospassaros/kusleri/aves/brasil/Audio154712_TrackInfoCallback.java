/*
 * Applies a finished track-info lookup to Audio154712. It clears dialog 3 and the options menu,
 * then fills the info fields from the item and the possibly null info. It pushes them with
 * updateTrackInfo(), sets showingTrackInfo, and reopens the shortcut menu and dialog 2.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154712_TrackInfoCallback implements TrackInfoCallback
{
    final Audio154712 outer;
    final AudioItem item;

    Audio154712_TrackInfoCallback(Audio154712 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        outer.removeOptionsMenu();
        outer.infoTitle = item.title;
        // Null track info leaves artist, album and genre as empty strings rather than null.
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // The comment is always cleared, whatever the track info holds.
        outer.infoComment = "";
        // infoPath carries the item path, which is sent as the fifth display value.
        outer.infoPath = item.path;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        // Attached only after the fields and the flag are in place.
        outer.attachCreateShortcutOptionsMenu();
        outer.showDialog(2);
    }
}
