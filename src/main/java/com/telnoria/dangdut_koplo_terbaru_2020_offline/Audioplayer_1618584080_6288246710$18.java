/*
 * Fallback runnable that leaves the activity in the same state as the track-info callback does for
 * null info, with blank tags and the item's title and path. Here the track buttons are set up
 * before the views are updated.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

final class Audioplayer_1618584080_6288246710$18
  implements Runnable
{
  final Audioplayer_1618583322_03ccce62dd activity;
  final AudioItem item;

  Audioplayer_1618584080_6288246710$18(Audioplayer_1618583322_03ccce62dd activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.cancelTimeoutTimer();
    this.activity.setupTrackButtons();
    this.activity.title = this.item.title;
    this.activity.artist = "";
    this.activity.album = "";
    this.activity.genre = "";
    this.activity.comment = "";
    this.activity.path = this.item.path;
    this.activity.updateViews();
    this.activity.infoReady = true;
    this.activity.showDialog(2);
  }
}
