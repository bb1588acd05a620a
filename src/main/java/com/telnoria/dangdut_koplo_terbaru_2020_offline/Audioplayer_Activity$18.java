/*
 * Runs the same steps as the track-info callback but with no metadata, so genre, artist, album and
 * comment all become empty; here setupTrackButtons runs before the fields are set and before
 * infoReady becomes true.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

final class Audioplayer_Activity$18
    implements Runnable
{

    Audioplayer_Activity$18(Audioplayer_1618583322_03ccce62dd activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.cancelTimeoutTimer();
        activity.setupTrackButtons();
        activity.path = item.path;
        activity.genre = "";
        activity.artist = "";
        activity.album = "";
        activity.comment = "";
        activity.title = item.title;
        activity.updateViews();
        activity.infoReady = true;
        activity.showDialog(2);
    }

    final Audioplayer_1618583322_03ccce62dd activity;
    final AudioItem item;
}
