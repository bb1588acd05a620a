package com.telnoria.dangdut_koplo_terbaru_2020_offline;

/**
 * What a fetch gives: the local file of the track, or nothing when the fetch failed.
 */
final class FetchResult {
	/**
	 * The shared result of every failed fetch. Its null path is what isEmpty checks.
	 */
	static final FetchResult EMPTY = new FetchResult(null);

	/** The track's file in the offline cache. */
	final String path;

	FetchResult(String path) {
		this.path = path;
	}

	boolean isEmpty() {
		return path == null;
	}
}
