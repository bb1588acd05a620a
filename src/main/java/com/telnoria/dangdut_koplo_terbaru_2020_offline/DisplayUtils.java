package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Display helpers for the track grid.
 */
final class DisplayUtils {
	/** Key of the auto-fit setting, the check box of the settings screen. */
	static final String PREF_AUTO_FIT = "auto_fit";

	private DisplayUtils() {
	}

	/**
	 * Off when the setting was never stored, so the grid keeps its given column count until the
	 * check box is ticked.
	 */
	static boolean isAutoFitEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_AUTO_FIT, false);
	}

	/** The display's width in pixels. */
	static int getScreenWidth(Context context) {
		// The width of the whole display, not of any view. The grid test expects 320 on its
		// default screen.
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
