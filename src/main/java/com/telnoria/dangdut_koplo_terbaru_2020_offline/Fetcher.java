/*
 * Hands a caller the local file of a track, either at once from the audio cache or once the cache
 * service's local broadcasts report how the download ended. fetch first asks AudioCacheControl for
 * the item's path and cached flag. Otherwise it registers one FetchReceiver per request with
 * LocalBroadcastManager before calling downloadItem, so any broadcast sent after the download
 * starts already finds a receiver. The receiver unregisters itself on the first final outcome for
 * its URI, so the listener hears about that request only once.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Gets a track into the offline cache: a cached track at once, any other through a download by
 * the audio cache. The listener gets onResult with the local file, or onError (-1 when the
 * download failed, -3 when it was cancelled) followed by onResult with an empty result.
 */
final class Fetcher {
	interface FetchListener {
		void onResult(FetchResult result);

		void onError(String message, int errorId);
	}

	static final int ERROR_FAILED = -1;
	static final int ERROR_CANCELLED = -3;

	private final Context context;
	private final AudioCacheControl cache;

	Fetcher(Context context, AudioCacheControl cache) {
		this.context = context;
		this.cache = cache;
	}

	void fetch(String uri, FetchListener listener) {
		String path = cache.getItemPath(uri);
		// Both checks are needed: an entry flagged as cached whose file is gone from disk falls
		// through to a fresh download.
		if (cache.isItemCached(uri) && new File(path).exists()) {
			listener.onResult(new FetchResult(path));
			return;
		}
		FetchReceiver receiver = new FetchReceiver(uri, listener);
		IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
		filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// A refused request, for instance with no network, fails at once; fail also unregisters
		// the receiver that was just registered.
		if (!cache.downloadItem(uri, false, false, null)) {
			receiver.fail(R.string.unable_to_fetch_track, ERROR_FAILED);
		}
	}

	private final class FetchReceiver extends BroadcastReceiver {
		private final String uri;
		private final FetchListener listener;

		FetchReceiver(String uri, FetchListener listener) {
			this.uri = uri;
			this.listener = listener;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Status changes are matched on EXTRA_FILE; statuses other than ERROR and CANCELLED
			// leave the receiver registered and waiting.
			if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction())) {
				if (!uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) return;
				String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
				if (CacheItem.CacheStatus.ERROR.name().equals(status)) {
					fail(R.string.unable_to_fetch_track, ERROR_FAILED);
				} else if (CacheItem.CacheStatus.CANCELLED.name().equals(status)) {
					fail(R.string.track_download_cancelled, ERROR_CANCELLED);
				}
			} else if (uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
				LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
				listener.onResult(new FetchResult(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH)));
			}
		}

		/**
		 * Unregisters before notifying, so later broadcasts for the same URI cannot call the
		 * listener again; the message is formatted with the URI.
		 */
		void fail(int messageId, int errorId) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			listener.onError(context.getString(messageId, uri), errorId);
			listener.onResult(FetchResult.EMPTY);
		}
	}
}
