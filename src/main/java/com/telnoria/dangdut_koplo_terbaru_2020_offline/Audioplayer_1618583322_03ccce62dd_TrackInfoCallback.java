/*
 * Closes dialog 3 and stops the timeout timer first, then takes title and path from the audio item
 * and artist, album and genre from the info, blanking those three when info is null. Views refresh
 * before infoReady is set and dialog 2 opens.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

/**
 * Fills in the track fields from the received track information and shows
 * the track info dialog.
 */
class Audioplayer_1618583322_03ccce62dd_TrackInfoCallback implements
		TrackInfoCallback {
	private final AudioItem audioItem;
	final Audioplayer_1618583322_03ccce62dd outer;

	Audioplayer_1618583322_03ccce62dd_TrackInfoCallback(
			Audioplayer_1618583322_03ccce62dd outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		outer.removeDialog(3);
		outer.cancelTimeoutTimer();
		outer.title = audioItem.title;
		if (info != null) {
			outer.artist = info.artist;
			outer.album = info.album;
			outer.genre = info.genre;
		} else {
			outer.artist = "";
			outer.album = "";
			outer.genre = "";
		}
		outer.comment = "";
		outer.path = audioItem.path;
		outer.updateViews();
		outer.infoReady = true;
		outer.setupTrackButtons();
		outer.showDialog(2);
	}

}
