package com.telnoria.dangdut_koplo_terbaru_2020_offline;

/**
 * When track info arrives, closes dialog 3, fills the activity's track fields and opens dialog 2.
 */
final class Audioplayer_1618584080_6288246710$17
  implements TrackInfoListener
{
  final Audioplayer_1618584080_6288246710 activity;
  final AudioItem item;

  Audioplayer_1618584080_6288246710$17(Audioplayer_1618584080_6288246710 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audioplayer_1618584080_6288246710.access$5300(this.activity);
    this.activity.trackTitle = this.item.title;
    // Missing info gives empty strings rather than null, so later use of these fields needs no
    // null checks.
    if (trackInfo != null)
    {
      this.activity.trackArtist = trackInfo.artist;
      this.activity.trackAlbum = trackInfo.album;
      this.activity.trackYear = trackInfo.year;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    this.activity.trackComment = "";
    this.activity.trackPath = this.item.path;
    Audioplayer_1618584080_6288246710.access$5100(this.activity);
    // Set before dialog 2 is shown, so the dialog finds the info marked available.
    this.activity.trackInfoAvailable = true;
    Audioplayer_1618584080_6288246710.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
