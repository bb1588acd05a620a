package com.telnoria.dangdut_koplo_terbaru_2020_offline;

/**
 * One track of a playlist; its path is the track's URL.
 */
class AudioItem {
	/**
	 * path also serves as the item's key in the audio cache.
	 */
	final String title;
	final String path;
	final String description;
	final String trackType;

	AudioItem(String title, String path, String description, String trackType) {
		this.title = title;
		this.path = path;
		this.description = description;
		this.trackType = trackType;
	}
}
