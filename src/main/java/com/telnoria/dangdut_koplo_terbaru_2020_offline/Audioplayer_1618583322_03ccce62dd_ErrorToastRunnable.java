/*
 * Closes dialog 3 on the given activity and shows a long toast saying that track information could
 * not be obtained.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.widget.Toast;

final class Audioplayer_1618583322_03ccce62dd_ErrorToastRunnable implements
		Runnable {
	final Audioplayer_1618583322_03ccce62dd outer;

	Audioplayer_1618583322_03ccce62dd_ErrorToastRunnable(
			Audioplayer_1618583322_03ccce62dd outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		Toast
				.makeText(outer, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
