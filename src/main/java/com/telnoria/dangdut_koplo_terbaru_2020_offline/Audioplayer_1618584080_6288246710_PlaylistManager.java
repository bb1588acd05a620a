/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job from an intent action made of getActionPrefix plus a suffix. Each job moves a
 * PlaylistStatus through setStatus, which keeps it in a volatile field and also commits it to
 * private shared preferences, so readStatus and the is* helpers can report progress without a
 * service instance. The working playlist lives in the static loadedPlaylist: a successful load or
 * expand replaces it, expand reads it as its source, and save writes it out. Results go out as
 * local broadcasts carrying the status name, filename or playlist id. Cancel requests are caught
 * in onStartCommand, ahead of the queue, and flag the running loader or expander.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class Audioplayer_1618584080_6288246710_PlaylistManager extends IntentService {
	// Actions (without prefix)
	private static final String ACTION_LOAD = "action.LOAD";
	/**
	 * Handled in onStartCommand rather than onHandleIntent, so it takes effect while another
	 * request is still running.
	 */
	private static final String ACTION_CANCEL = "action.CANCEL";
	private static final String ACTION_EXPAND = "action.EXPAND";
	private static final String ACTION_SAVE = "action.SAVE";

	// Extras
	private static final String EXTRA_FILENAME =
			"com.telnoria.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.FILENAME";
	/**
	 * Honoured only when the filename extra is not empty; see the expand branch.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.telnoria.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Milliseconds; zero or less turns the age check off, and a missing extra falls back to
	 * LOAD_MAX_AGE_DEFAULT.
	 */
	private static final String EXTRA_MAX_AGE =
			"com.telnoria.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The four resource ids name parallel string arrays read with getStringArray during expansion;
	 * each defaults to 0 when absent.
	 */
	private static final String EXTRA_FILES_RES_ID =
			"com.telnoria.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.telnoria.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.telnoria.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.telnoria.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Carries PlaylistStatus.name() as a string, not the enum itself.
	 */
	private static final String EXTRA_STATUS =
			"com.telnoria.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.telnoria.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.PLAYLIST_ID";

	// Broadcast actions (without prefix)
	private static final String BROADCAST_ERROR = "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load ends without a playlist and without cancellation, for example when the file
	 * is stale or not found.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";

	// Defaults
	private static final int LOAD_MAX_AGE_DEFAULT = 1000 * 60 * 60 * 24;

	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;

	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Preferences filename
	private static final String SHARED_PREFS_FILENAME =
			"com.telnoria.dangdut_koplo_terbaru_2020_offline.Audioplayer_1618584080_6288246710.PlaylistManager";

	// Preferences keys
	private static final String PREFS_STATUS = "STATUS";

	// Playlist
	private static Playlist loadedPlaylist = null;

	// Playlist file (used to load and save playlist)
	private volatile Playlist.PlaylistLoader playlistFile;

	// Playlist expander
	private volatile Playlist.PlaylistExpander playlistExpander;

	// Cancellation flag
	private volatile boolean cancelled;

	/**
	 * Returns the action prefix.
	 *
	 * @return Action prefix
	 */
	public static String getActionPrefix() {
		// Full names are this prefix plus a suffix, such as prefix + "action.LOAD"; receivers must
		// join the same prefix to the broadcast suffixes.
		return "com.telnoria.dangdut_koplo_terbaru_2020_offline.Audioplayer_1618584080_6288246710.PlaylistManager.";
	}

	// Constructor
	public Audioplayer_1618584080_6288246710_PlaylistManager() {
		super("Audioplayer_1618584080_6288246710_PlaylistManager");
	}

	/**
	 * Builds and returns an intent for loading a playlist.
	 *
	 * @param context Context
	 * @param filename Playlist's filename
	 * @return Intent for loading a playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context,
				Audioplayer_1618584080_6288246710_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the freshness check in loadPlaylist, so a saved file is accepted
		// whatever its modification time.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Loads the playlist.
	 *
	 * @param filename Playlist's filename
	 * @param maxAge Maximum age in milliseconds
	 * @return Loaded playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before reading, so the age is measured from when the load began.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A loader that failed or was cancelled without throwing leaves the status at
				// LOADING, set by onHandleIntent, and null is returned.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long fileAge = now - playlistFile.lastModified;
					// Example: maxAge 86,400,000 (one day) and a file modified two days earlier
					// give fileAge 172,800,000, which exceeds it, so the status becomes STALE and
					// null is returned; a modification time after now gives a negative age, also
					// STALE, unless maxAge is 0 or less.
					if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// loadedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}

			} catch (FileNotFoundException exception) {
				// Must stay ahead of the IOException catch, since FileNotFoundException is its
				// subclass and the reverse order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the playlist status from preferences.
	 *
	 * @param contextWrapper Context to read the preferences through
	 * @return Status
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFS_FILENAME,
				ContextWrapper.MODE_PRIVATE);
		// A missing key yields UNKNOWN; a stored string that is not a PlaylistStatus constant
		// makes valueOf throw IllegalArgumentException.
		if (preferences != null && preferences.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Returns the current playlist.
	 *
	 * @return Current playlist
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives each service instance; null until a load or expand
		// succeeds or setCurrentPlaylist is called.
		return loadedPlaylist;
	}

	/**
	 * Sets the current playlist.
	 *
	 * @param playlist Current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Tells if the playlist is being expanded.
	 *
	 * @param contextWrapper Context to read the preferences through
	 * @return Whether the playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status rather than the field, so it works without a running service.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tells if the playlist is being loaded.
	 *
	 * @param contextWrapper Context to read the preferences through
	 * @return Whether the playlist is being loaded
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, as an expand may end with a
		// save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tells if the playlist is being saved.
	 *
	 * @param contextWrapper Context to read the preferences through
	 * @return Whether the playlist is being saved
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast happens in onHandleIntent, which runs only after onCreate, so this is
		// always set when needed.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Runs on the main thread while the worker may still be busy; a load in progress is marked
		// cancelled unless a save is underway, and an active expander is cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isStarted()
				|| playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Load
			if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day (LOAD_MAX_AGE_DEFAULT); createLoadIntent always
				// puts 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, LOAD_MAX_AGE_DEFAULT);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is tested before the null result, so a cancelled load reports
					// CANCELLED_LOADING through the error broadcast, not the not-loaded one.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed without throwing.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					} else {
						if (playlist != null) {
							// Broadcast success
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so receivers calling getCurrentPlaylist get
							// the new playlist.
							loadedPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				}
			}

			// Expand
			else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
				boolean saveAfterExpanding = false;
				int filesResId, titlesResId, descriptionsResId, typesResId;
				String filename;
				Playlist newPlaylist = null;

				setStatus(PlaylistStatus.EXPANDING);
				// Local copy, so a later setCurrentPlaylist does not swap the source
				// mid-expansion.
				Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist == null) {
					// No current playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String sourcePlaylistId = sourcePlaylist.id;

					// All four ids must name string arrays; getStringArray throws
					// Resources.NotFoundException for the default 0.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived earlier skips the expansion and returns before any
					// expander is created.
					if (cancelled) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Expand playlist
							playlistExpander = new Playlist.PlaylistExpander
									(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions =
										resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(typesResId);

								// Metadata is copied from the source because the constructor takes
								// only id and title.
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.artwork = sourcePlaylist.artwork;
								playlistExpander.category = sourcePlaylist.category;
								newPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// Tested first, so a cancel during expansion reports CANCELLED_EXPANDING even
					// if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);

						// Broadcast success
						if (newPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(getActionPrefix() +
									BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so the expanded playlist becomes the
							// source for later SAVE and EXPAND requests.
							loadedPlaylist = newPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// Save
						if (saveAfterExpanding) {
							// Moves the status on to SAVING, then SAVED or ERROR_SAVING, with its
							// own broadcast after the expanded one.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
			}

			// Save
			else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever loadedPlaylist holds now; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}

			// Cancel
			else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
				// Cancel event set in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the running job instead of waiting behind it; the intent is still queued and later hits
		// the empty cancel branch.
		if (intent != null && (getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Stopping the service leads to onDestroy, which repeats the cancellation.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saves the playlist to a file.
	 *
	 * @param newPlaylist Playlist to be saved
	 * @param filename Playlist's filename
	 */
	private void savePlaylist(Playlist newPlaylist, String filename) {
		// Starts true, so a rejected argument or an IOException both end in ERROR_SAVING plus an
		// error broadcast.
		boolean error = true;
		if (newPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces playlistFile, so onStartCommand and onDestroy now see the saver; onDestroy
			// leaves it alone while the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(newPlaylist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					error = false;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);

				} catch (IOException exception) {
					exception.printStackTrace();
				}
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the playlist's status.
	 *
	 * @param value Status to set
	 */
	private void setStatus(PlaylistStatus value) {
		// Field first, then preferences; commit writes synchronously, so readStatus sees the value
		// once this returns.
		status = value;
		saveStatus(PREFS_STATUS, value);
	}

	/**
	 * Saves the playlist status to preferences.
	 *
	 * @param key Preferences key
	 * @param newStatus Playlist status
	 */
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_FILENAME,
				ContextWrapper.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error.
	 *
	 * @param filename Playlist's filename
	 * @param playlistId Playlist id
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus before this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Broadcasts that the playlist has been successfully saved.
	 *
	 * @param filename Playlist's filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);

		// Local broadcasts reach only receivers in this app's process.
		broadcastManager.sendBroadcast(savedIntent);
	}
}
