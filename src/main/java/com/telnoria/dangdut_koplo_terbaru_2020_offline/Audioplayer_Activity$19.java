package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.widget.Toast;

final class Audioplayer_Activity$19
    implements Runnable
{

    Audioplayer_Activity$19(Audioplayer_1618583322_03ccce62dd activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1618583322_03ccce62dd this$0;
}
