package com.telnoria.dangdut_koplo_terbaru_2020_offline;

/**
 * One entry of the audio cache: where its file is, whether it is downloaded, and its status.
 */
final class CacheItem {
	enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	String path = "";
	String name = "";
	int size;
	boolean downloaded;
	CacheStatus status = CacheStatus.READY;

	static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * Field-by-field copy. Every field is a string, int, boolean or enum, so changing the copy
	 * never changes this item.
	 */
	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.path = path;
		item.name = name;
		item.size = size;
		item.downloaded = downloaded;
		item.status = status;
		return item;
	}
}
