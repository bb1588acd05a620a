/*
 * Track-info callback for an item: it removes dialog 3, stops the timeout timer, and copies the
 * item's title and path plus the artist, album and genre into the activity. It then refreshes the
 * views, sets infoReady, sets up the track buttons and shows dialog 2.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

final class Audioplayer_1618584080_6288246710$17
  implements TrackInfoCallback
{
  final Audioplayer_1618583322_03ccce62dd activity;
  final AudioItem item;

  Audioplayer_1618584080_6288246710$17(Audioplayer_1618583322_03ccce62dd activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.cancelTimeoutTimer();
    this.activity.title = this.item.title;
    if (trackInfo != null)
    {
      this.activity.artist = trackInfo.artist;
      this.activity.album = trackInfo.album;
      this.activity.genre = trackInfo.genre;
    }
    else
    {
      // A null result still finishes the same flow, with blank tags.
      this.activity.artist = "";
      this.activity.album = "";
      this.activity.genre = "";
    }
    this.activity.comment = "";
    this.activity.path = this.item.path;
    this.activity.updateViews();
    this.activity.infoReady = true;
    this.activity.setupTrackButtons();
    this.activity.showDialog(2);
  }
}
