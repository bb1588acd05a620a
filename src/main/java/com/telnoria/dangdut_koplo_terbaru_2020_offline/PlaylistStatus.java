package com.telnoria.dangdut_koplo_terbaru_2020_offline;

/**
 * Status of the playlist managers' work, saved in their preferences under its name.
 */
enum PlaylistStatus {
	/**
	 * Saved by name, so a renamed constant no longer matches statuses already saved.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
