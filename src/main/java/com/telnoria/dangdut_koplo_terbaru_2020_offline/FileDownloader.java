/*
 * Runs each request on IntentService's single worker thread, while onStartCommand, which runs on
 * the main thread, records cancel times in a concurrent map that onHandleIntent checks before it
 * connects and again before writing each chunk. The body is streamed into a sibling ".part" file.
 * That file is renamed onto the target only after the whole body is written, so the target path
 * only appears complete. Every broadcast copies the request's extras, so receivers can match it by
 * URI and timestamp.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH with an HTTP GET, one request at a time, and
 * broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the
 * request's extras. Its CANCEL action stops a queued or running download of the URI that was
 * requested before the cancel.
 */
public class FileDownloader extends IntentService {
	private static final String PREFIX = "com.telnoria.dangdut_koplo_terbaru_2020_offline.FileDownloader.";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String BROADCAST_DOWNLOADING = PREFIX + "broadcast.DOWNLOADING";
	private static final String BROADCAST_PROGRESS = PREFIX + "broadcast.PROGRESS";
	private static final String BROADCAST_DOWNLOADED = PREFIX + "broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	/**
	 * Holds a list of refused MIME type prefixes; each is compared with the lowercased
	 * Content-Type, so the entries only match when written in lowercase.
	 */
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
			"com.telnoria.dangdut_koplo_terbaru_2020_offline.extra.UNACCEPTABLE_MIME_TYPES";

	/** Time of the last cancel of each URI. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel must reach a download that the worker thread is already running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (uri != null) {
				// A cancel without a timestamp stores Long.MAX_VALUE, which cancels every request
				// for that URI from then on. A later cancel for the same URI overwrites the
				// earlier time.
				cancelTimes.put(uri, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, Long.MAX_VALUE));
			}
		}
		// The cancel intent is still queued by super; onHandleIntent skips it when it reaches the
		// worker.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Example: a cancel stamped 2000 stops a request stamped 1500 but not one stamped 2500. A
	 * request with no timestamp counts as 0, so any recorded cancel of its URI stops it.
	 */
	private boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		return cancelTime != null
				&& cancelTime >= request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0L);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null || ACTION_CANCEL.equals(request.getAction())) return;
		String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			// This check runs before connecting, so a request cancelled while it was still queued
			// makes no network call.
			if (isCancelled(request)) {
				broadcast(BROADCAST_CANCELLED, request);
				return;
			}
			connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
			if (accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any status other than 200 is an error, reported as code and message, for example
			// "404 Not Found".
			if (code != HttpURLConnection.HTTP_OK) {
				error(request, code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (type != null && unacceptable != null) {
				for (String refused : unacceptable) {
					// This is a prefix match, so a refused "text/html" also rejects "text/html;
					// charset=utf-8".
					if (type.toLowerCase().startsWith(refused)) {
						error(request, type);
						return;
					}
				}
			}
			broadcast(BROADCAST_DOWNLOADING, request);
			// The value is -1 when the server sends no length, and it is passed on unchanged as
			// EXTRA_TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			long done = 0;
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; ) {
					// A cancel takes effect before the next 16 KiB chunk is written, and the
					// partial file is removed.
					if (isCancelled(request)) {
						part.delete();
						broadcast(BROADCAST_CANCELLED, request);
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					// Each progress broadcast carries the running byte count, not the size of the
					// chunk.
					broadcast(new Intent(BROADCAST_PROGRESS).putExtras(request)
							.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done)
							.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
				}
			}
			// A failed rename goes through the catch below, which removes the part file and
			// broadcasts ERROR.
			if (!part.renameTo(new File(toPath))) throw new IOException("Unable to write " + toPath);
			broadcast(BROADCAST_DOWNLOADED, request);
		} catch (IOException e) {
			// This also catches a malformed URI, because MalformedURLException is an IOException.
			part.delete();
			error(request, e.toString());
		} finally {
			// Runs on the early returns as well, so every opened connection is released.
			if (connection != null) connection.disconnect();
		}
	}

	private void error(Intent request, String reason) {
		broadcast(new Intent(BROADCAST_ERROR).putExtras(request).putExtra(
				AudioCacheService.EXTRA_ERROR_MESSAGE,
				getString(R.string.unable_to_download, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI), reason)));
	}

	private void broadcast(String action, Intent request) {
		broadcast(new Intent(action).putExtras(request));
	}

	private void broadcast(Intent intent) {
		// An intent that carries CATEGORY_DEFAULT only matches filters that list it, as the
		// filters of Fetcher and the test's Broadcasts do.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
