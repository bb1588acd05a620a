package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader keeps one as a JSON file in the app's files dir;
 * PlaylistExpander builds one from the arrays of a playlist's resources.
 */
class Playlist {
	String id;
	String title;
	String description;
	String author;
	String artwork;
	String category;
	/**
	 * Empty and unmodifiable until set. A loaded or built playlist gets its own ArrayList.
	 */
	List<AudioItem> tracks = Collections.emptyList();

	/**
	 * Reads and writes a playlist file. Its state may be set to CANCELLED from another thread.
	 */
	static final class PlaylistLoader {
		enum LoaderState { READY, STARTED, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile, so a cancel set from another thread is seen at the next state check.
		 */
		volatile LoaderState state = LoaderState.READY;
		/** Modification time of the file last loaded or saved, in milliseconds since the epoch. */
		long lastModified;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Loads the named file; FileNotFoundException when there is none. */
		void load(Context context, String fileName) throws IOException {
			// A loader cancelled before this returns at once without error and keeps its previous
			// playlist.
			if (!begin()) return;
			File file = context.getFileStreamPath(fileName);
			try (InputStream in = new FileInputStream(file)) {
				// RUNNING only once the file is open. A missing file goes from STARTED straight to
				// FAILED.
				setState(LoaderState.RUNNING);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
				// Decoded as UTF-8, matching save.
				playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
				// Set only after parsing succeeds. It is left unchanged when loading fails.
				lastModified = file.lastModified();
				setState(LoaderState.DONE);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				// Bad JSON reaches the caller as an IOException wrapping the JSONException.
				throw new IOException(e);
			}
		}

		/** Saves the playlist this loader was made with to the named file. */
		void save(Context context, String fileName) throws IOException {
			if (!begin()) return;
			// The file is truncated on open and written in one call.
			try (OutputStream out = new FileOutputStream(context.getFileStreamPath(fileName))) {
				setState(LoaderState.RUNNING);
				out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException(e);
			}
			// Read after the stream is closed, so it is the time of the finished write.
			lastModified = context.getFileStreamPath(fileName).lastModified();
			setState(LoaderState.DONE);
		}

		/**
		 * The playlist given to the constructor or last loaded; null when neither happened.
		 */
		Playlist toPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Even a finished loader goes back to STARTED. Only a cancel stops it.
		 */
		private boolean begin() {
			setState(LoaderState.STARTED);
			return state != LoaderState.CANCELLED;
		}

		/** A cancel, once set, is kept. */
		private synchronized void setState(LoaderState newState) {
			if (state != LoaderState.CANCELLED) state = newState;
		}

		boolean isStarted() {
			return state == LoaderState.STARTED;
		}

		boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		/**
		 * JSONObject.put drops null values, and fromJson reads missing keys back as null.
		 */
		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.tracks) {
				tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
						.put("description", item.description).put("trackType", item.trackType));
			}
			return new JSONObject().put("id", playlist.id).put("title", playlist.title)
					.put("description", playlist.description).put("author", playlist.author)
					.put("artwork", playlist.artwork).put("category", playlist.category)
					.put("tracks", tracks);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.id = json.optString("id", null);
			playlist.title = json.optString("title", null);
			playlist.description = json.optString("description", null);
			playlist.author = json.optString("author", null);
			playlist.artwork = json.optString("artwork", null);
			playlist.category = json.optString("category", null);
			// Throws when "tracks" is missing, so such a file fails to load.
			JSONArray tracks = json.getJSONArray("tracks");
			playlist.tracks = new ArrayList<>();
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				// Every track field is optional and read as null when absent. A non-object entry
				// throws.
				playlist.tracks.add(new AudioItem(track.optString("title", null),
						track.optString("path", null), track.optString("description", null),
						track.optString("trackType", null)));
			}
			return playlist;
		}
	}

	/**
	 * Builds a playlist with the given id, title and fields, one track per entry of the arrays
	 * given to expand. cancel may be called from another thread.
	 */
	static final class PlaylistExpander {
		/**
		 * Set these before build. Only id and title are fixed by the constructor.
		 */
		String description;
		String author;
		String artwork;
		String category;
		private final String id;
		private final String title;
		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.STARTED;

		PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			setState(PlaylistLoader.LoaderState.RUNNING);
			// The cancel is checked per entry, so a cancel part-way stops adding tracks. titles,
			// descriptions and trackTypes must be at least as long as files.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
			}
			// Left unchanged if cancelled, since setState keeps a cancel.
			setState(PlaylistLoader.LoaderState.DONE);
			return this;
		}

		/** The playlist, or null once cancelled. */
		Playlist build() {
			// Checked again here, so a cancel after expand finished still yields null.
			if (isCancelled()) return null;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.category = category;
			// expand appends to the same list, so each build takes a copy of it.
			playlist.tracks = new ArrayList<>(tracks);
			return playlist;
		}

		void cancel() {
			// Writes the state directly. Any setState called after this changes nothing.
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		/** A cancel, once set, is kept. */
		private synchronized void setState(PlaylistLoader.LoaderState newState) {
			if (!isCancelled()) state = newState;
		}

		boolean isStarted() {
			return state == PlaylistLoader.LoaderState.STARTED;
		}

		boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}
	}
}
