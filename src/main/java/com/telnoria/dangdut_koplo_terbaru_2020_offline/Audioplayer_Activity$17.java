/*
 * Applies fetched track info to the activity: it closes dialog 3, cancels the timeout timer,
 * copies the item's path and title, refreshes the views, marks info ready, sets up the track
 * buttons and then shows dialog 2.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

final class Audioplayer_Activity$17
    implements TrackInfoCallback
{

    Audioplayer_Activity$17(Audioplayer_1618583322_03ccce62dd activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.cancelTimeoutTimer();
        activity.path = item.path;
        // A null result leaves genre, artist and album as empty strings rather than null.
        if(trackInfo != null)
        {
            activity.genre = trackInfo.genre;
            activity.artist = trackInfo.artist;
            activity.album = trackInfo.album;
        } else
        {
            activity.genre = "";
            activity.artist = "";
            activity.album = "";
        }
        activity.comment = "";
        activity.title = item.title;
        activity.updateViews();
        activity.infoReady = true;
        activity.setupTrackButtons();
        activity.showDialog(2);
    }

    final Audioplayer_1618583322_03ccce62dd activity;
    final AudioItem item;
}
