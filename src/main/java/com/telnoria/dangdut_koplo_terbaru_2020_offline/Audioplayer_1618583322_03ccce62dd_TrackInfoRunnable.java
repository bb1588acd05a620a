/*
 * Fallback with no track info: closes dialog 3 and stops the timeout, fills title and path from
 * the audio item with the other fields blank, refreshes views, marks info ready and opens dialog
 * 2.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

final class Audioplayer_1618583322_03ccce62dd_TrackInfoRunnable implements
		Runnable {
	final Audioplayer_1618583322_03ccce62dd outer;

	Audioplayer_1618583322_03ccce62dd_TrackInfoRunnable(
			Audioplayer_1618583322_03ccce62dd outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	private final AudioItem audioItem;

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.cancelTimeoutTimer();
		outer.setupTrackButtons();
		outer.title = audioItem.title;
		outer.artist = "";
		outer.album = "";
		outer.genre = "";
		outer.comment = "";
		outer.path = audioItem.path;
		outer.updateViews();
		outer.infoReady = true;
		outer.showDialog(2);
	}
}
