package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache: downloads into the offline cache, the state
 * of its items, and which cache file is current.
 */
interface AudioCacheControl {
	/**
	 * Called only when an item's status actually changes, and after the map's lock is released.
	 */
	interface AudioCacheStatusListener {
		void onStatusChanged(String uri, CacheItem.CacheStatus status);
	}

	boolean deleteItem(String uri);

	boolean downloadFile(String uri);

	boolean downloadItem(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

	void cancelDownload(String uri);

	void setItemDownloaded(String uri, boolean downloaded);

	void setItemSize(String uri, int size);

	void setItemStatus(String uri, CacheItem.CacheStatus status);

	void setItemSizeAndStatus(String uri, int size, CacheItem.CacheStatus status);

	CacheItem getItem(String uri);

	boolean hasItem(String uri);

	String getCacheDirectory();

	boolean isItemCached(String uri);

	String getItemPath(String uri);

	String getItemName(String uri);

	void mergeCacheFile(String fileName);

	/**
	 * The player screen calls this with its cache file every time the service connects.
	 */
	void setCurrentFile(String fileName);
}
