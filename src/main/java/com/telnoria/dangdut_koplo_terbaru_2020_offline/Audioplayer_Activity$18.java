package com.telnoria.dangdut_koplo_terbaru_2020_offline;

final class Audioplayer_Activity$18
    implements Runnable
{

    Audioplayer_Activity$18(Audioplayer_1618583322_03ccce62dd activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.cancelTimeoutTimer();
        this$0.setupTrackButtons();
        this$0.path = val$a.path;
        this$0.genre = "";
        this$0.artist = "";
        this$0.album = "";
        this$0.comment = "";
        this$0.title = val$a.title;
        this$0.updateViews();
        this$0.infoReady = true;
        this$0.showDialog(2);
    }

    final Audioplayer_1618583322_03ccce62dd this$0;
    final AudioItem val$a;
}
