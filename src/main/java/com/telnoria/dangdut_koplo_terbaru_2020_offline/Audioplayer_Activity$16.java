package com.telnoria.dangdut_koplo_terbaru_2020_offline;

/**
 * Listener for one fetch of an AudioItem; passes the result back to the activity.
 */
final class Audioplayer_Activity$16 implements Fetcher.FetchListener
{

    Audioplayer_Activity$16(Audioplayer_1618583322_03ccce62dd activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(FetchResult result)
    {
        activity.playTrack(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only a cancelled or failed fetch stores the message for later display; every other status
        // is ignored.
        if(code == Fetcher.ERROR_CANCELLED || code == Fetcher.ERROR_FAILED)
            activity.errorMessage = message;
    }

    final Audioplayer_1618583322_03ccce62dd activity;
    final AudioItem item;
}
