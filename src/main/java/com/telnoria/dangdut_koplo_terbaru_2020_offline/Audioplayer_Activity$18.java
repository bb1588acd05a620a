package com.telnoria.dangdut_koplo_terbaru_2020_offline;

final class Audioplayer_Activity$18
    implements Runnable
{

    Audioplayer_Activity$18(Audioplayer_Activity activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_Activity.access$5300(this$0);
        Audioplayer_Activity.access$5500(this$0);
        this$0.infoUrl = val$a.url;
        this$0.infoTitle = "";
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoItemTitle = val$a.title;
        Audioplayer_Activity.access$5100(this$0);
        this$0.infoReady = true;
        this$0.showDialog(2);
    }

    final Audioplayer_Activity this$0;
    final AudioItem val$a;
}
