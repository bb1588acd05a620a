/*
 * Reports whether a network is connected through a static context. setContext must be called
 * before isConnected, because before that appContext is null.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state, through the application context handed to it once at start.
 */
final class NetworkUtils {
	static Context appContext;

	private NetworkUtils() {
	}

	static void setContext(Context context) {
		// Only the application context is kept, so this static field never holds on to an
		// activity.
		appContext = context.getApplicationContext();
	}

	static boolean isConnected() {
		ConnectivityManager manager =
				(ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
