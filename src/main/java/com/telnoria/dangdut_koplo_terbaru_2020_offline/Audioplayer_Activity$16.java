package com.telnoria.dangdut_koplo_terbaru_2020_offline;

/**
 * Listener for one fetch of an AudioItem; passes the result back to the activity.
 */
final class Audioplayer_Activity$16 implements Fetcher.FetchListener
{

    Audioplayer_Activity$16(Audioplayer_1618583322_03ccce62dd activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$a = audioitem;
    }

    @Override
    public final void onResult(FetchResult fetchresult)
    {
        this$0.playTrack(val$a, fetchresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store the message for later display; every other status is ignored.
        if(code == -3 || code == -1)
            this$0.errorMessage = message;
    }

    final Audioplayer_1618583322_03ccce62dd this$0;
    final AudioItem val$a;
}
