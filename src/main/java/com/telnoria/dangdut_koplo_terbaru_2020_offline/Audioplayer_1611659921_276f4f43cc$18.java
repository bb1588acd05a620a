/*
 * Fills the outer player's track fields from the AudioItem alone, blanking artist, album, genre
 * and comment, after removing dialog 3, cancelling the timeout timer and setting up the track
 * buttons; it then refreshes the views, marks the info ready and shows dialog 2.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

final class Audioplayer_1611659921_276f4f43cc$18
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.cancelTimeoutTimer();
        outer.setupTrackButtons();
        outer.title = item.title;
        outer.artist = "";
        outer.album = "";
        outer.genre = "";
        outer.comment = "";
        outer.path = item.path;
        outer.updateViews();
        outer.infoReady = true;
        outer.showDialog(2);
    }

    final Audioplayer_1618583322_03ccce62dd outer;
    final AudioItem item;

    Audioplayer_1611659921_276f4f43cc$18(final Audioplayer_1618583322_03ccce62dd outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
