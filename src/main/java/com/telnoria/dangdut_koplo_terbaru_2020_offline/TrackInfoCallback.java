package com.telnoria.dangdut_koplo_terbaru_2020_offline;

/**
 * Gets the track information read from a track's file, on the main thread; null when the file
 * could not be read.
 */
interface TrackInfoCallback {
	/**
	 * Check info for null before use. Its fields themselves are never null.
	 */
	void onTrackInfo(TrackInfo info);
}
