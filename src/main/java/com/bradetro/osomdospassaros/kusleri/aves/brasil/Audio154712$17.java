package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154712$17 implements TrackInfoCallback
{
    final Audio154712 outer;
    final AudioItem item;

    Audio154712$17(Audio154712 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        Audio154712.access$5300(outer);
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
        outer.infoPath = item.path;
        Audio154712.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio154712.access$5500(outer);
        outer.showDialog(2);
    }
}
