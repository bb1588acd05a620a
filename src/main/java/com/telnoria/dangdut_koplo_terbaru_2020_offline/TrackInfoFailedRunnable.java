/*
 * Dismisses the activity's dialog 3 and shows a long toast saying track info could not be
 * obtained; because it creates a Toast, it must run on a thread with a Looper, such as the main
 * thread.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable 
{
	private final Audioplayer_1618583322_03ccce62dd owner;

    TrackInfoFailedRunnable(final Audioplayer_1618583322_03ccce62dd audioActivity) {
		super();
		this.owner = audioActivity;
    }


    /** 
     * Runnable interface method
     */
    @Override
	public final void run() 
    { 
    	owner.removeDialog(3);
        Toast.makeText(owner, 
            R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
