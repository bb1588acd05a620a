package com.telnoria.dangdut_koplo_terbaru_2020_offline;

final class Audioplayer_1611659921_276f4f43cc$16
    implements AudioFetcher.FetchListener
{

    @Override
    public final void onResult(final FetchResult result)
    {
        Audioplayer_1611659921_276f4f43cc.access$3300(outer, item, result);
    }

    @Override
    public final void onStatus(final String message, final int code)
    {
        // Only codes -3 and -1 keep their message; other status codes are ignored.
        if (code == -3 || code == -1)
        {
            outer.fetchErrorMessage = message;
        }
    }

    final Audioplayer_1611659921_276f4f43cc outer;
    final AudioItem item;

    Audioplayer_1611659921_276f4f43cc$16(final Audioplayer_1611659921_276f4f43cc outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
