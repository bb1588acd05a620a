/*
 * Receives the outcome of a fetch made for one AudioItem on behalf of the outer
 * Audioplayer_1618583322_03ccce62dd: a result goes with the item to its playTrack, and an error
 * may store its message on the outer object.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

final class Audioplayer_1611659921_276f4f43cc$16
    implements Fetcher.FetchListener
{

    @Override
    public final void onResult(final FetchResult result)
    {
        outer.playTrack(item, result);
    }

    @Override
    public final void onError(final String message, final int code)
    {
        // Only a cancelled or failed fetch keeps its message; other status codes are ignored.
        if (code == Fetcher.ERROR_CANCELLED || code == Fetcher.ERROR_FAILED)
        {
            outer.errorMessage = message;
        }
    }

    final Audioplayer_1618583322_03ccce62dd outer;
    final AudioItem item;

    Audioplayer_1611659921_276f4f43cc$16(final Audioplayer_1618583322_03ccce62dd outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
