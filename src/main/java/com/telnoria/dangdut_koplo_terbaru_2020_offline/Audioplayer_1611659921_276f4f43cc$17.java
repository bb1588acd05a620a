package com.telnoria.dangdut_koplo_terbaru_2020_offline;

final class Audioplayer_1611659921_276f4f43cc$17
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // Closes dialog 3 before the info dialog 2 opens.
        outer.removeDialog(3);
        Audioplayer_1611659921_276f4f43cc.access$5300(outer);
        outer.infoTitle = item.title;

        // Without track info the fields are set to empty strings rather than left holding values
        // from an earlier track.
        if (trackInfo != null)
        {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        }
        else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }

        outer.infoComment = "";
        outer.infoPath = item.path;
        Audioplayer_1611659921_276f4f43cc.access$5100(outer);
        // The flag is set before showing dialog 2.
        outer.showingTrackInfo = true;
        Audioplayer_1611659921_276f4f43cc.access$5500(outer);
        outer.showDialog(2);
    }

    final Audioplayer_1611659921_276f4f43cc outer;
    final AudioItem item;

    Audioplayer_1611659921_276f4f43cc$17(final Audioplayer_1611659921_276f4f43cc outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
