/*
 * Runs the player screen. onCreate listens for the playlist manager's local broadcasts, binds the
 * audio cache service and starts loading the saved playlist. A NOT_LOADED result expands the
 * shipped playlist instead, while LOADED and EXPANDED fill the grid. A tap fetches a track through
 * the bound cache service, and playTrack hands the result to AudioService. A long press shows
 * dialog 3 with a timeout while the track's info is read. The info fields, updateViews,
 * setupTrackButtons and cancelTimeoutTimer are package-visible for the helper objects that are
 * given this activity.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the tracks of the playlist in a grid; a tapped track is fetched into
 * the offline cache and played, and a long-pressed one's info is shown in dialog 2 (dialog 3
 * while it is read).
 */
public class Audioplayer_1618583322_03ccce62dd extends Activity {
	static final String PLAYLIST_FILE = "playlist.json";
	static final String AUDIO_CACHE_FILE = "audio_cache.txt";
	private static final String PLAYLIST_EXTRA = "com.example.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.";
	private static final int COLUMN_COUNT = 2;
	/**
	 * Delay of 10 000 ms, after which timeoutRunnable runs unless cancelTimeoutTimer has removed
	 * it first.
	 */
	static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

	/** The message of the last failed fetch, shown when its empty result arrives. */
	String errorMessage;
	/**
	 * Null until the service connection is made and again after a disconnect, so callers check it
	 * before use.
	 */
	AudioCacheService cacheService;

	/** The info of the track shown in dialog 2; path is the track's URL. */
	String title;
	String artist;
	String album;
	String genre;
	String comment;
	String path;
	/** Whether the fields hold the info of the track asked for last. */
	boolean infoReady;

	/**
	 * Bound to the main looper, so the timeout and the info runnable run on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable timeoutRunnable = new Audioplayer_1618583322_03ccce62dd_ErrorToastRunnable(this);
	/**
	 * Inflated once by infoView and reused each time dialog 2 is shown.
	 */
	private View infoView;

	private final List<AudioItem> tracks = new ArrayList<>();
	private final TrackAdapter adapter = new TrackAdapter();

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Strips the manager's prefix to get the bare action; LOADED and EXPANDED both fall to
			// the else branch and show the current playlist.
			String action = intent.getAction().substring(
					Audioplayer_1618583322_03ccce62dd_PlaylistManager.getPrefix().length());
			if ("broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandShippedPlaylist();
			} else {
				showTracks(Audioplayer_1618583322_03ccce62dd_PlaylistManager.getPlaylist());
			}
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The unchecked cast needs the service's onBind to return a ServiceBinder.
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			// The file is set right after cacheService becomes non-null, so no fetch can use the
			// service before the file is set.
			cacheService.setCurrentFile(AUDIO_CACHE_FILE);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		RecyclerView trackList = findViewById(R.id.track_list);
		trackList.setLayoutManager(new ColumnGridLayoutManager(this, COLUMN_COUNT));
		trackList.setAdapter(adapter);

		String prefix = Audioplayer_1618583322_03ccce62dd_PlaylistManager.getPrefix();
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load is started, so the manager's result cannot
		// arrive before anything is listening.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		// Binding is asynchronous: cacheService stays null until onServiceConnected runs, and taps
		// before that do nothing.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		startService(Audioplayer_1618583322_03ccce62dd_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		// Undoes both registrations made in onCreate; a receiver left registered would keep this
		// activity reachable from LocalBroadcastManager.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this once per id and then reuses the dialog, so dialog 2 keeps the same
		// infoView.
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			return dialog;
		}
		if (id == 2) {
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(infoView())
					.setPositiveButton(android.R.string.ok, null).create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.audioplayer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** With no playlist saved yet, the shipped one is expanded from its arrays and saved. */
	private void expandShippedPlaylist() {
		Playlist template = new Playlist();
		template.id = "shipped";
		template.title = getString(R.string.app_name);
		Audioplayer_1618583322_03ccce62dd_PlaylistManager.setPlaylist(template);
		// The extras carry the resource ids of four parallel arrays, not their contents, along
		// with the file name to save under.
		startService(new Intent(Audioplayer_1618583322_03ccce62dd_PlaylistManager.getPrefix() + "action.EXPAND",
				null, this, Audioplayer_1618583322_03ccce62dd_PlaylistManager.class)
				.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE)
				.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	private void showTracks(Playlist playlist) {
		// Replaces the whole list and redraws every row; the adapter reads tracks directly.
		tracks.clear();
		tracks.addAll(playlist.tracks);
		adapter.notifyDataSetChanged();
	}

	private void fetchTrack(AudioItem item) {
		// Without a bound cache service a tap is ignored.
		if (cacheService != null) {
			new Fetcher(this, cacheService).fetch(item.path,
					new Audioplayer_1618583322_03ccce62dd_FetchListener(this, item));
		}
	}

	/** Shows dialog 3 until the track's info is read, or the timeout runs out. */
	private void showTrackInfo(AudioItem item) {
		// infoReady goes false first so that setupTrackButtons keeps delete disabled until fresh
		// info is in; the timeout is posted before the work starts, so a fast result can still
		// cancel it.
		infoReady = false;
		showDialog(3);
		handler.postDelayed(timeoutRunnable, TRACK_INFO_TIMEOUT_MILLIS);
		// Only a track with an offline copy has a local file to read, so the task gets the item's
		// cache path; other tracks go through the runnable on the main thread.
		if (cacheService != null && cacheService.isItemCached(item.path)) {
			new TrackInfoTask(new Audioplayer_1618583322_03ccce62dd_TrackInfoCallback(this, item))
					.execute(cacheService.getItemPath(item.path));
		} else {
			handler.post(new Audioplayer_1618583322_03ccce62dd_TrackInfoRunnable(this, item));
		}
	}

	void cancelTimeoutTimer() {
		// Removes the pending timeoutRunnable so that it does not run once the info has arrived.
		handler.removeCallbacks(timeoutRunnable);
	}

	private View infoView() {
		// The delete listener reads the path field at click time, so it acts on the track whose
		// info was shown last.
		if (infoView == null) {
			infoView = getLayoutInflater().inflate(R.layout.track_info, null);
			infoView.findViewById(R.id.delete_track).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					cacheService.deleteItem(path);
					dismissDialog(2);
				}
			});
		}
		return infoView;
	}

	/** Puts the track's fields in dialog 2. */
	void updateViews() {
		View view = infoView();
		((TextView) view.findViewById(R.id.info_title)).setText(getString(R.string.info_title, title));
		((TextView) view.findViewById(R.id.info_artist)).setText(getString(R.string.info_artist, artist));
		((TextView) view.findViewById(R.id.info_album)).setText(getString(R.string.info_album, album));
		((TextView) view.findViewById(R.id.info_genre)).setText(getString(R.string.info_genre, genre));
		((TextView) view.findViewById(R.id.info_file)).setText(getString(R.string.info_file, path));
	}

	/** The delete button of dialog 2 works only on a track with an offline copy. */
	void setupTrackButtons() {
		Button delete = infoView().findViewById(R.id.delete_track);
		// While dialog 3 is up, infoReady is false and delete stays disabled, even for a cached
		// track.
		delete.setEnabled(infoReady && cacheService != null && cacheService.isItemCached(path));
	}

	/** Plays the fetched file, or shows why there is none. */
	void playTrack(AudioItem item, FetchResult result) {
		// An empty result only shows the stored error message; nothing is played.
		if (result.isEmpty()) {
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return;
		}
		// The service gets the fetched file's path, not the track's URL, and the title for its
		// notification.
		startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
				.putExtra(AudioService.EXTRA_PATH, result.path)
				.putExtra(AudioService.EXTRA_TITLE, item.title));
	}

	/** Reads a track file's info in the background and hands it to the callback. */
	private static final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {
		private final TrackInfoCallback callback;

		TrackInfoTask(TrackInfoCallback callback) {
			this.callback = callback;
		}

		@Override
		protected TrackInfo doInBackground(String... paths) {
			// Runs off the main thread; onPostExecute hands the result back on the main thread.
			return TrackInfo.read(paths[0]);
		}

		@Override
		protected void onPostExecute(TrackInfo info) {
			callback.onTrackInfo(info);
		}
	}

	private static final class TrackHolder extends RecyclerView.ViewHolder {
		final TextView title;

		TrackHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.track_title);
		}
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.track_item, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			final AudioItem item = tracks.get(position);
			holder.title.setText(item.title);
			// Listeners are set on every bind, so a recycled holder acts on the track it shows
			// now.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					fetchTrack(item);
				}
			});
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					showTrackInfo(item);
					return true;
				}
			});
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}
}
