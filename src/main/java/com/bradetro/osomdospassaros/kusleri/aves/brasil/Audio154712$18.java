package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class Audio154712$18 implements Runnable
{
    final Audio154712 outer;
    final AudioItem item;

    Audio154712$18(Audio154712 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same as the TrackInfoCallback path with null info, except access$5500 runs before the
        // fields are filled rather than after.
        outer.removeDialog(3);
        Audio154712.access$5300(outer);
        Audio154712.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audio154712.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
