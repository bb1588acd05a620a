package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Playback service. The playlist managers hand it the playlist it plays from.
 */
public class AudioService extends Service {
	private static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
