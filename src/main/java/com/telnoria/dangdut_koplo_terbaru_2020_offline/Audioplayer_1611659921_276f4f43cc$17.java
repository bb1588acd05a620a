/*
 * Applies fetched track info to the outer Audioplayer_1618583322_03ccce62dd: it removes dialog 3,
 * cancels the timeout timer, and copies title and path from the AudioItem; it then refreshes the
 * views, marks the info ready, sets up the track buttons and shows dialog 2.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

final class Audioplayer_1611659921_276f4f43cc$17
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.cancelTimeoutTimer();
        outer.title = item.title;

        // A null TrackInfo blanks artist, album and genre instead of failing; the comment is
        // cleared in both cases.
        if (trackInfo != null)
        {
            outer.artist = trackInfo.artist;
            outer.album = trackInfo.album;
            outer.genre = trackInfo.genre;
        }
        else
        {
            outer.artist = "";
            outer.album = "";
            outer.genre = "";
        }

        outer.comment = "";
        outer.path = item.path;
        outer.updateViews();
        outer.infoReady = true;
        outer.setupTrackButtons();
        outer.showDialog(2);
    }

    final Audioplayer_1618583322_03ccce62dd outer;
    final AudioItem item;

    Audioplayer_1611659921_276f4f43cc$17(final Audioplayer_1618583322_03ccce62dd outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
