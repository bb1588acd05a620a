package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The metadata of a track's file; a field the file does not hold is empty.
 */
final class TrackInfo {
	String artist = "";
	String album = "";
	String genre = "";

	/** Reads the file's metadata; null when it cannot be read. */
	static TrackInfo read(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A path that cannot be read throws a RuntimeException, which the catch turns into
			// null.
			retriever.setDataSource(path);
			TrackInfo info = new TrackInfo();
			info.artist = valueOf(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = valueOf(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.genre = valueOf(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
			return info;
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// Runs whether or not the read worked.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String valueOf(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// A key the file does not hold yields an empty string, never null.
		return value != null ? value : "";
	}
}
