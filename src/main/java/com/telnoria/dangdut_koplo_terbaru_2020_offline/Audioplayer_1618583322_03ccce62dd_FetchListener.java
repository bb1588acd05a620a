package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import com.telnoria.dangdut_koplo_terbaru_2020_offline.Fetcher.FetchListener;

/**
 * Passes the fetch result for an audio item on to the player and keeps the
 * message of certain errors.
 */
class Audioplayer_1618583322_03ccce62dd_FetchListener implements FetchListener {
	private final AudioItem audioItem;
	final Audioplayer_1618583322_03ccce62dd outer;

	Audioplayer_1618583322_03ccce62dd_FetchListener(
			Audioplayer_1618583322_03ccce62dd outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(FetchResult result) {
		// Hands playback to the outer player together with the item this listener was created for.
		outer.playTrack(audioItem, result);
	}

	@Override
	public final void onError(String message, int errorID) {
		// Only a cancelled or failed fetch records a message. Every other id is ignored and leaves
		// errorMessage unchanged.
		switch (errorID) {
		case Fetcher.ERROR_CANCELLED:
		case Fetcher.ERROR_FAILED:
			outer.errorMessage = message;
			break;
		}
	}

}
