/*
 * Keeps the cache items of one file in an access-ordered LinkedHashMap, so each get of an item
 * moves it to the newest end and makeRoom evicts from the oldest end. Item fields are read and
 * written under the map's own lock. setStatus calls its listener outside that lock, and a delete
 * task calls deleteListener later. Items are added only by writes through item, by load and by
 * mergeFrom; reading an unknown URI returns an empty item without adding one.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache file by URI, at most its capacity, the least recently used
 * dropped first; a dropped item's file is deleted and deleteListener told. Status changes
 * reach statusListener. Saved as one line an item: URI, path, size, downloaded and status,
 * separated by tabs.
 */
final class AudioCacheMap {
	interface FileDeleteListener {
		void onFileDelete(String uri, String path, boolean result);
	}

	/**
	 * With capacity zero, each new item first evicts every existing one, so this map holds at most
	 * one item.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	volatile AudioCacheControl.AudioCacheStatusListener statusListener;
	volatile FileDeleteListener deleteListener;

	private final int capacity;
	/**
	 * The third argument, true, orders entries by access rather than insertion; get counts as an
	 * access, but containsKey in hasItem does not.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	/**
	 * The get also moves an existing item to the newest end, so reading an item protects it from
	 * eviction.
	 */
	synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	/** The item of the URI, added if it is new. */
	private synchronized CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			makeRoom(1);
			item = new CacheItem();
			item.name = nameOf(uri);
			items.put(uri, item);
		}
		return item;
	}

	/**
	 * Walks from the eldest entry and removes entries until count more fit; with capacity 3, three
	 * items and count 1, only the eldest goes. A removed item whose file exists has it deleted by
	 * a FileDeleteTask, whose callback reads deleteListener only once the deletion has finished.
	 */
	private void makeRoom(int count) {
		Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
		while (items.size() + count > capacity && eldest.hasNext()) {
			final Map.Entry<String, CacheItem> entry = eldest.next();
			eldest.remove();
			final String path = entry.getValue().path;
			if (path.length() > 0 && new File(path).exists()) {
				new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
					@Override
					public void onFileDeleted(boolean result) {
						FileDeleteListener listener = deleteListener;
						if (listener != null) listener.onFileDelete(entry.getKey(), path, result);
					}
				}).execute(path);
			}
		}
	}

	/**
	 * The status is changed under the lock, but the listener is called after the lock is left, and
	 * only on a real change, so setting the same status twice reports it once.
	 */
	void setStatus(String uri, CacheItem.CacheStatus status) {
		CacheItem.CacheStatus old;
		synchronized (this) {
			CacheItem item = item(uri);
			old = item.status;
			item.status = status;
		}
		AudioCacheControl.AudioCacheStatusListener listener = statusListener;
		if (old != status && listener != null) listener.onStatusChanged(uri, status);
	}

	synchronized CacheItem.CacheStatus getStatus(String uri) {
		return getItem(uri).status;
	}

	synchronized void setDownloaded(String uri, boolean downloaded) {
		item(uri).downloaded = downloaded;
	}

	synchronized boolean isCached(String uri) {
		return getItem(uri).downloaded;
	}

	synchronized void setPath(String uri, String path) {
		item(uri).path = path;
	}

	synchronized String getPath(String uri) {
		return getItem(uri).path;
	}

	synchronized String getName(String uri) {
		return getItem(uri).name;
	}

	synchronized void setSize(String uri, int size) {
		item(uri).size = size;
	}

	void setSizeAndStatus(String uri, int size, CacheItem.CacheStatus status) {
		setSize(uri, size);
		setStatus(uri, status);
	}

	String getCacheDirectory() {
		return new File(NetworkUtils.appContext.getCacheDir(), "audio").getAbsolutePath();
	}

	/** Where the URI's file is downloaded to. */
	String getTempPath(String uri) {
		// Integer.toHexString reads the hash as unsigned, so a hash of -1 gives ffffffff; the
		// prefix keeps apart URIs that end in the same file name unless their hashes match.
		return new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + "_"
				+ nameOf(uri)).getAbsolutePath();
	}

	/** Takes in the items of the other map that this one does not have. */
	void mergeFrom(AudioCacheMap other) {
		// Copies are taken under the other map's lock and inserted under this one's, so the two
		// locks are never held together. Items already here keep their values; new ones join as
		// the newest, in the other map's order.
		Map<String, CacheItem> copies = new LinkedHashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				copies.put(entry.getKey(), entry.getValue().copy());
			}
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
				if (!items.containsKey(entry.getKey())) {
					makeRoom(1);
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/** Writes the map to the named file of the app's files dir. */
	synchronized void save(Context context, String fileName) throws IOException {
		try (Writer out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE),
				StandardCharsets.UTF_8)) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.write(entry.getKey() + "\t" + item.path + "\t" + item.size + "\t"
						+ item.downloaded + "\t" + item.status.name() + "\n");
			}
		}
	}

	/** Reads the named file of the app's files dir; FileNotFoundException when there is none. */
	static AudioCacheMap load(Context context, String fileName) throws IOException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				context.openFileInput(fileName), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null; ) {
				String[] fields = line.split("\t", -1);
				if (fields.length != 5) throw new IOException("Not an audio cache line: " + line);
				// Lines go in through item, so a repeated URI overwrites the earlier line. Once
				// the file has more lines than the capacity, the earliest items are evicted and
				// their existing files deleted.
				CacheItem item = map.item(fields[0]);
				item.path = fields[1];
				try {
					item.size = Integer.parseInt(fields[2]);
					// NumberFormatException is an IllegalArgumentException, so a bad size or an
					// unknown status name both surface as IOException.
					item.status = CacheItem.CacheStatus.valueOf(fields[4]);
				} catch (IllegalArgumentException e) {
					throw new IOException("Not an audio cache line: " + line, e);
				}
				item.downloaded = Boolean.parseBoolean(fields[3]);
			}
		}
		return map;
	}

	private static String nameOf(String uri) {
		// getLastPathSegment is null for a URI with no path segments, such as a bare host, which
		// gives an empty name.
		String name = Uri.parse(uri).getLastPathSegment();
		return name != null ? name : "";
	}
}
