package com.telnoria.dangdut_koplo_terbaru_2020_offline;

final class Audioplayer_Activity$17
    implements TrackInfoCallback
{

    Audioplayer_Activity$17(Audioplayer_Activity activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$a = audioitem;
    }

    /**
     * Fills the activity's info fields from the fetched track info and shows dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the info dialog opens.
        this$0.removeDialog(3);
        Audioplayer_Activity.access$5300(this$0);
        this$0.infoUrl = val$a.url;
        if(trackinfo != null)
        {
            this$0.infoTitle = trackinfo.title;
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
        } else
        {
            // With no track info the fields become empty strings, not null, so the dialog shows
            // blanks.
            this$0.infoTitle = "";
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
        }
        this$0.infoComment = "";
        this$0.infoItemTitle = val$a.title;
        Audioplayer_Activity.access$5100(this$0);
        // infoReady is set only once every info field has been assigned.
        this$0.infoReady = true;
        Audioplayer_Activity.access$5500(this$0);
        this$0.showDialog(2);
    }

    final Audioplayer_Activity this$0;
    final AudioItem val$a;
}
