package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache file EXTRA_FILENAME into a map and registers it under that name, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR, or CANCELLED when the service was destroyed
 * first; each echoes EXTRA_FILENAME and EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private static final String PREFIX = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCacheLoader.";

	/**
	 * volatile because onDestroy runs on the main thread while onHandleIntent runs on the worker.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;
		try {
			AudioCacheMap map = AudioCacheMap.load(this, fileName);
			// Checked after loading, so a map read after destroy is never registered.
			if (cancelled) {
				result = "broadcast.CANCELLED";
			} else {
				AudioCacheService.registerCache(fileName, map);
				result = "broadcast.LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "broadcast.ERROR";
		}
		// For example, the action becomes PREFIX + "broadcast.LOADED". Receivers' filters must
		// include CATEGORY_DEFAULT to match.
		Intent broadcast = new Intent(PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		// Defaults to false when the request lacked the extra.
		broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
				intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
