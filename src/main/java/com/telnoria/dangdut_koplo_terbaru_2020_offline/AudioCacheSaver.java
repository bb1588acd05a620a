package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under EXTRA_FILENAME to that file, then broadcasts
 * SAVED, or ERROR when there is no such map or the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {
	private static final String PREFIX = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCacheSaver.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// Only a map already registered is saved; none is loaded here.
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		// The result stays ERROR when no map is registered or writing fails. The IOException is
		// only printed.
		String result = "broadcast.ERROR";
		if (map != null) {
			try {
				map.save(this, fileName);
				result = "broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The file name is echoed so receivers can tell saves of different files apart.
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
