/*
 * Robolectric tests that send the playlist manager load, expand, save and cancel intents and check
 * its broadcasts, its status and the playlist it holds statically. setUp clears that playlist and
 * registers a Broadcasts recorder for five actions under the manager's prefix; actions(PREFIX)
 * gives the received actions in order without the prefix, and received holds the intents
 * themselves. host.start runs one intent at a time, while startService followed by
 * runStartedServices queues several before any is handled, which the cancel test relies on.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import host.ServiceHost;

/** The playlist manager that the player screen joins, run as Android runs an IntentService. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Action names are built from the manager's own prefix, so they follow it if it changes.
	 */
	private static final String PREFIX = Audioplayer_1618583322_03ccce62dd_PlaylistManager.getPrefix();
	/**
	 * Extras are keyed under this literal rather than PREFIX, so it must match the keys the
	 * manager reads.
	 */
	private static final String EXTRA = "com.example.dangdut_koplo_terbaru_2020_offline.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	private Broadcasts broadcasts;

	@Before
	public void setUp() {
		Audioplayer_1618583322_03ccce62dd_PlaylistManager.setPlaylist(null);
		// Five actions are recorded; a broadcast under any other action does not reach the
		// recorder.
		broadcasts = new Broadcasts(app, PREFIX + "broadcast.PLAYLIST_LOADED",
				PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
				PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
	}

	/**
	 * Builds an explicit intent for the manager with PREFIX + action and the FILENAME extra;
	 * fileName may be null, as the cancel intents pass.
	 */
	private Intent intent(String action, String fileName) {
		return new Intent(PREFIX + action, null, app,
				Audioplayer_1618583322_03ccce62dd_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", fileName);
	}

	private PlaylistStatus status() {
		return Audioplayer_1618583322_03ccce62dd_PlaylistManager.getStatus(app);
	}

	/**
	 * Gives the STATUS extra of the latest broadcast; with none received, get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	private String lastStatusExtra() {
		return broadcasts.received.get(broadcasts.received.size() - 1).getStringExtra(EXTRA + "STATUS");
	}

	/**
	 * Only id, title and author are set; tracks are left as the Playlist constructor makes them.
	 */
	private static Playlist playlist(String id) {
		Playlist playlist = new Playlist();
		playlist.id = id;
		playlist.title = "Koplo";
		playlist.author = "Telnoria";
		return playlist;
	}

	@Test
	public void loadsASavedFileAndReportsAMissingOneOrAnEmptyName() throws Exception {
		// Writes saved.json to app storage before the load reads it.
		new Playlist.PlaylistLoader(playlist("saved-id")).save(app, "saved.json");
		host.start(Audioplayer_1618583322_03ccce62dd_PlaylistManager.createLoadIntent(app, "saved.json"));
		assertEquals(Arrays.asList("broadcast.PLAYLIST_LOADED"), broadcasts.actions(PREFIX));
		assertEquals("saved-id", broadcasts.received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		// A successful load reports FRESH and leaves the loaded playlist in memory.
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals("Koplo", Audioplayer_1618583322_03ccce62dd_PlaylistManager.getPlaylist().title);

		// A name that does not exist gives PLAYLIST_NOT_LOADED with STATUS "NOT_FOUND", not an
		// ERROR broadcast.
		host.start(Audioplayer_1618583322_03ccce62dd_PlaylistManager.createLoadIntent(app, "missing.json"));
		assertEquals("broadcast.PLAYLIST_NOT_LOADED", broadcasts.actions(PREFIX).get(1));
		assertEquals("NOT_FOUND", lastStatusExtra());
		assertEquals(PlaylistStatus.NOT_FOUND, status());

		// An empty name is treated as an error: it gives broadcast.ERROR and ERROR_LOADING rather
		// than NOT_FOUND.
		host.start(Audioplayer_1618583322_03ccce62dd_PlaylistManager.createLoadIntent(app, ""));
		assertEquals("broadcast.ERROR", broadcasts.actions(PREFIX).get(2));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
	}

	@Test
	public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
		new Playlist.PlaylistLoader(playlist("old")).save(app, "old.json");
		// 86400000 ms is 24 × 60 × 60 × 1000, one day; a file just written is younger than that,
		// so it loads FRESH.
		host.start(intent("action.LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
		assertEquals(PlaylistStatus.FRESH, status());

		// Cleared so the final null check shows that the stale load itself left no playlist.
		Audioplayer_1618583322_03ccce62dd_PlaylistManager.setPlaylist(null);
		File file = app.getFileStreamPath("old.json");
		// Moving the modification time back 2 × 86400000 ms makes the file two days old, past the
		// one-day maximum, so it is STALE.
		file.setLastModified(file.lastModified() - 2 * 86400000L);
		host.start(intent("action.LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
		assertEquals(Arrays.asList("broadcast.PLAYLIST_LOADED", "broadcast.PLAYLIST_NOT_LOADED"),
				broadcasts.actions(PREFIX));
		assertEquals("STALE", lastStatusExtra());
		assertNull(Audioplayer_1618583322_03ccce62dd_PlaylistManager.getPlaylist());
	}

	@Test
	public void expandsTheShippedPlaylistAndSavesIt() throws Exception {
		// Expanding works on the playlist already in memory; the next test shows it fails without
		// one.
		Audioplayer_1618583322_03ccce62dd_PlaylistManager.setPlaylist(playlist("shipped"));
		// SAVE_AFTER_EXPANDING makes the manager save to shipped.json after expanding, which gives
		// the two broadcasts EXPANDED then SAVED.
		host.start(intent("action.EXPAND", "shipped.json")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"),
				broadcasts.actions(PREFIX));
		assertEquals(PlaylistStatus.SAVED, status());

		// A new loader reads the file back, so the checks cover what was written and not the
		// in-memory playlist.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "shipped.json");
		Playlist saved = loader.toPlaylist(app);
		assertEquals("shipped", saved.id);
		assertEquals("Telnoria", saved.author);
		String[] files = app.getResources().getStringArray(R.array.playlist_files);
		String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
		// One track per entry of playlist_files, each with the path and title at the same index.
		assertEquals(files.length, saved.tracks.size());
		for (int i = 0; i < files.length; i++) {
			assertEquals(files[i], saved.tracks.get(i).path);
			assertEquals(titles[i], saved.tracks.get(i).title);
		}
	}

	@Test
	public void expandingOrSavingWithoutAPlaylistFails() {
		// setUp left no playlist, so expand fails with ERROR_EXPANDING and the save that follows
		// fails with ERROR_SAVING.
		host.start(intent("action.EXPAND", "none.json"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		host.start(intent("action.SAVE", "none.json"));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		assertEquals(Arrays.asList("broadcast.ERROR", "broadcast.ERROR"), broadcasts.actions(PREFIX));
		// Both failures broadcast ERROR; the STATUS extra tells them apart, here that of the save.
		assertEquals("ERROR_SAVING", lastStatusExtra());
	}

	@Test
	public void aCancelReceivedBeforeALoadOrAnExpandCancelsIt() throws Exception {
		new Playlist.PlaylistLoader(playlist("saved-id")).save(app, "saved.json");
		// Both intents are queued before either is handled, so the cancel, though started second,
		// still cancels the load: only ERROR is broadcast and the status is CANCELLED_LOADING.
		app.startService(Audioplayer_1618583322_03ccce62dd_PlaylistManager.createLoadIntent(app, "saved.json"));
		app.startService(intent("action.CANCEL", null));
		host.runStartedServices();
		assertEquals(Arrays.asList("broadcast.ERROR"), broadcasts.actions(PREFIX));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

		Audioplayer_1618583322_03ccce62dd_PlaylistManager.setPlaylist(playlist("shipped"));
		// Here the cancel is queued first and the expand second; the recorder is cumulative, so a
		// second ERROR is expected.
		app.startService(intent("action.CANCEL", null));
		app.startService(intent("action.EXPAND", "shipped.json"));
		host.runStartedServices();
		assertEquals(Arrays.asList("broadcast.ERROR", "broadcast.ERROR"), broadcasts.actions(PREFIX));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
	}
}
