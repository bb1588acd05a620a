/*
 * Removes dialog 3 on the outer player and shows a long toast with the unable_to_get_track_info
 * string, using the player as the Context.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.widget.Toast;

final class Audioplayer_1611659921_276f4f43cc$19
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }

    final Audioplayer_1618583322_03ccce62dd outer;

    Audioplayer_1611659921_276f4f43cc$19(final Audioplayer_1618583322_03ccce62dd outer)
    {
        this.outer = outer;
    }
}
