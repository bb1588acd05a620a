/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.widget.Toast;

final class Audioplayer_Activity$19
    implements Runnable
{

    Audioplayer_Activity$19(Audioplayer_1618583322_03ccce62dd activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1618583322_03ccce62dd activity;
}
