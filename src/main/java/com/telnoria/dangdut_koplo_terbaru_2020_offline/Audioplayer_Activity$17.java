package com.telnoria.dangdut_koplo_terbaru_2020_offline;

final class Audioplayer_Activity$17
    implements TrackInfoCallback
{

    Audioplayer_Activity$17(Audioplayer_1618583322_03ccce62dd activity, AudioItem audioitem)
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
        this$0.cancelTimeoutTimer();
        this$0.path = val$a.path;
        if(trackinfo != null)
        {
            this$0.genre = trackinfo.genre;
            this$0.artist = trackinfo.artist;
            this$0.album = trackinfo.album;
        } else
        {
            // With no track info the fields become empty strings, not null, so the dialog shows
            // blanks.
            this$0.genre = "";
            this$0.artist = "";
            this$0.album = "";
        }
        this$0.comment = "";
        this$0.title = val$a.title;
        this$0.updateViews();
        // infoReady is set only once every info field has been assigned.
        this$0.infoReady = true;
        this$0.setupTrackButtons();
        this$0.showDialog(2);
    }

    final Audioplayer_1618583322_03ccce62dd this$0;
    final AudioItem val$a;
}
