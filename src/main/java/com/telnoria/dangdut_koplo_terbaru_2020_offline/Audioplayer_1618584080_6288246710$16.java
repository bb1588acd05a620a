package com.telnoria.dangdut_koplo_terbaru_2020_offline;

/**
 * Download callback for one audio item; the result goes back to the activity.
 */
final class Audioplayer_1618584080_6288246710$16
  implements Fetcher.FetchListener
{
  final Audioplayer_1618583322_03ccce62dd activity;
  final AudioItem item;

  Audioplayer_1618584080_6288246710$16(Audioplayer_1618583322_03ccce62dd activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(FetchResult result)
  {
    this.activity.playTrack(this.item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only a cancelled or failed fetch is kept as the last error message; all other status codes
    // are ignored.
    if ((code == Fetcher.ERROR_CANCELLED) || (code == Fetcher.ERROR_FAILED))
      this.activity.errorMessage = message;
  }
}
