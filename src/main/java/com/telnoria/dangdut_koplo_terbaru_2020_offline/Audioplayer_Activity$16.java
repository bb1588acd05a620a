package com.telnoria.dangdut_koplo_terbaru_2020_offline;

/**
 * Listener for one fetch of an AudioItem; passes the result back to the activity.
 */
final class Audioplayer_Activity$16 implements TrackFetcher.FetchListener
{

    Audioplayer_Activity$16(Audioplayer_Activity activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$a = audioitem;
    }

    @Override
    public final void onFetched(FetchResult fetchresult)
    {
        Audioplayer_Activity.access$3300(this$0, val$a, fetchresult);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 store the message for later display; every other status is ignored.
        if(code == -3 || code == -1)
            this$0.fetchErrorMessage = message;
    }

    final Audioplayer_Activity this$0;
    final AudioItem val$a;
}
