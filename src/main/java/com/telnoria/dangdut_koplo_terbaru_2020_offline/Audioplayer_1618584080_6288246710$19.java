/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * leaving the activity's track fields untouched.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.widget.Toast;

final class Audioplayer_1618584080_6288246710$19
  implements Runnable
{
  final Audioplayer_1618583322_03ccce62dd activity;

  Audioplayer_1618584080_6288246710$19(Audioplayer_1618583322_03ccce62dd activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
