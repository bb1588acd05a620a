package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks EXTRA_KEY downloaded at EXTRA_PATH in the audio cache map of the file
 * EXTRA_AUDIO_CACHE_FILENAME (read from the file when no map is registered under that name, new
 * when there is no file either) and saves that file, then broadcasts SAVED with the extras it
 * was given, or ERROR, or CANCELLED when the service was destroyed first.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String PREFIX = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCacheUpdater.";

	/**
	 * volatile because onDestroy runs on the main thread while onHandleIntent runs on the worker.
	 */
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		String result = "broadcast.ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			// The map read or created here is registered so later updates reuse it. Any other
			// IOException leaves nothing registered and ends in ERROR.
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, fileName);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
				}
				AudioCacheService.registerCache(fileName, map);
			}
			map.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			// When cancelled, the map has still been changed; only the save is skipped.
			if (cancelled) {
				result = "broadcast.CANCELLED";
			} else {
				map.save(this, fileName);
				result = "broadcast.SAVED";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The broadcast carries all the request's extras, for ERROR and CANCELLED as well.
		Intent broadcast = new Intent(PREFIX + result).putExtras(intent);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
