package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its callback on the main thread.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface FileDeleteCallback {
		void onFileDeleted(boolean result);
	}

	private final FileDeleteCallback callback;

	FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is deleted. The result is false when the file was not removed,
		// including when it did not exist.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onFileDeleted(result);
	}
}
