package com.telnoria.dangdut_koplo_terbaru_2020_offline;

final class Audioplayer_1611659921_276f4f43cc$18
    implements Runnable
{

    @Override
    public final void run()
    {
        // Same as the track-info callback but with only title and path known; the other info
        // fields are set to empty.
        outer.removeDialog(3);
        Audioplayer_1611659921_276f4f43cc.access$5300(outer);
        Audioplayer_1611659921_276f4f43cc.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        Audioplayer_1611659921_276f4f43cc.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audioplayer_1611659921_276f4f43cc outer;
    final AudioItem item;

    Audioplayer_1611659921_276f4f43cc$18(final Audioplayer_1611659921_276f4f43cc outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
