package com.telnoria.dangdut_koplo_terbaru_2020_offline;

/**
 * Fallback with no track metadata: shows dialog 2 with only the item's title and path.
 */
final class Audioplayer_1618584080_6288246710$18
  implements Runnable
{
  final Audioplayer_1618584080_6288246710 activity;
  final AudioItem item;

  Audioplayer_1618584080_6288246710$18(Audioplayer_1618584080_6288246710 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audioplayer_1618584080_6288246710.access$5300(this.activity);
    Audioplayer_1618584080_6288246710.access$5500(this.activity);
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackComment = "";
    this.activity.trackPath = this.item.path;
    Audioplayer_1618584080_6288246710.access$5100(this.activity);
    this.activity.trackInfoAvailable = true;
    this.activity.showDialog(2);
  }
}
