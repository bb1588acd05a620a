/*
 * Robolectric tests that build the player activity, let the host run the services it starts, and
 * check the track list, the settings menu entry, track download and playback, the track info
 * dialog with its delete button, and the info timeout. setUp clears the playlist and cache
 * registration, which the manager and cache service hold statically, so no test sees another's
 * state. Most tests go through start(), which must run before any view lookup because it creates
 * the activity and sets controller. Tests that fetch a track start a TrackServer on port 18765
 * serving stubs/trackserver and stop it in a finally block, so it is stopped even when an
 * assertion fails.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Device;
import host.ServiceHost;
import trackserver.TrackServer;

/**
 * The player screen as the app starts it, with its services run as Android runs them, and its
 * track info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	/**
	 * Read once per test instance; the tests pair index i of files with index i of titles and with
	 * child i of the track list, which the title check in the first test confirms for titles.
	 */
	private final String[] files = app.getResources().getStringArray(R.array.playlist_files);
	private final String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
	/**
	 * Set by start(); a test that destroys the activity and calls start() again gets a new
	 * controller here.
	 */
	private ActivityController<Audioplayer_1618583322_03ccce62dd> controller;

	@Before
	public void setUp() {
		// The playlist is held statically by the manager, so without this reset a playlist loaded
		// by an earlier test would still be in memory.
		Audioplayer_1618583322_03ccce62dd_PlaylistManager.setPlaylist(null);
		AudioCacheService.registerCache(Audioplayer_1618583322_03ccce62dd.AUDIO_CACHE_FILE, null);
		Device.playAudioFiles();
		host.bind(AudioCacheService.class);
	}

	/**
	 * setup() drives the activity through create, start, resume and visible; runStartedServices
	 * then runs the services it started, so the returned activity is checked only after they have
	 * run.
	 */
	private Audioplayer_1618583322_03ccce62dd start() {
		controller = Robolectric.buildActivity(Audioplayer_1618583322_03ccce62dd.class).setup();
		host.runStartedServices();
		return controller.get();
	}

	private static RecyclerView trackList(Audioplayer_1618583322_03ccce62dd activity) {
		return activity.findViewById(R.id.track_list);
	}

	/**
	 * Reads each child's title TextView in child order; the RecyclerView used here adds one child
	 * per adapter item, so the result covers the whole playlist, not only a visible window.
	 */
	private static List<String> shownTitles(Audioplayer_1618583322_03ccce62dd activity) {
		List<String> shown = new ArrayList<>();
		RecyclerView list = trackList(activity);
		for (int i = 0; i < list.getChildCount(); i++) {
			shown.add(((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
		}
		return shown;
	}

	@Test
	public void listsTheShippedTracksThenLoadsThemFromTheSavedFile() {
		// The first start shows the titles from the resource array and ends with the playlist
		// SAVED and PLAYLIST_FILE present in app storage.
		assertEquals(Arrays.asList(titles), shownTitles(start()));
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1618583322_03ccce62dd_PlaylistManager.getStatus(app));
		assertTrue(app.getFileStreamPath(Audioplayer_1618583322_03ccce62dd.PLAYLIST_FILE).exists());

		// Destroying the activity and clearing the in-memory playlist make the second start() read
		// PLAYLIST_FILE; the status is then FRESH rather than SAVED, which tells the two paths
		// apart.
		controller.destroy();
		Audioplayer_1618583322_03ccce62dd_PlaylistManager.setPlaylist(null);
		assertEquals(Arrays.asList(titles), shownTitles(start()));
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1618583322_03ccce62dd_PlaylistManager.getStatus(app));
	}

	@Test
	public void theMenuOpensTheSettingsScreen() {
		Audioplayer_1618583322_03ccce62dd activity = start();
		// clickMenuItem returns true only when the menu item was handled; the intent it started is
		// then matched by component class name.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.settings));
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tappingATrackDownloadsItAndPlaysTheLocalFile() throws Exception {
		TrackServer server = new TrackServer(18765, new File("stubs/trackserver"));
		try {
			Audioplayer_1618583322_03ccce62dd activity = start();
			// Child 1 is tapped, so files[1] is the entry expected in the cache and as the
			// player's data source.
			trackList(activity).getChildAt(1).performClick();
			host.runStartedServices();
			assertTrue(activity.cacheService.isItemCached(files[1]));
			AudioService audio = host.service(AudioService.class);
			// The player must be reading the cached local path, not the remote file name.
			assertEquals(DataSource.toDataSource(activity.cacheService.getItemPath(files[1])),
					shadowOf(audio.player).getDataSource());
			assertTrue(audio.player.isPlaying());
			Notification notification = shadowOf(audio).getLastForegroundNotification();
			// The foreground notification carries the title at the same index as the tapped child.
			assertEquals(titles[1], notification.extras.getString(Notification.EXTRA_TITLE));

			// Played to its end, the service stops itself; the next track gets a new one.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(audio.player.getDuration()));
			trackList(activity).getChildAt(2).performClick();
			host.runStartedServices();
			// The service is looked up again, since the one that played track 1 stopped itself
			// when its track ended.
			audio = host.service(AudioService.class);
			assertEquals(DataSource.toDataSource(activity.cacheService.getItemPath(files[2])),
					shadowOf(audio.player).getDataSource());
			assertTrue(audio.player.isPlaying());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aTrackWhoseServerFailsShowsTheErrorAndPlaysNothing() {
		Audioplayer_1618583322_03ccce62dd activity = start();
		// No TrackServer is started in this test, so fetching track 0 is expected to fail.
		trackList(activity).getChildAt(0).performClick();
		host.runStartedServices();
		// The toast text is the unable_to_fetch_track string formatted with the file name, here
		// files[0].
		assertEquals(app.getString(R.string.unable_to_fetch_track, files[0]), ShadowToast.getTextOfLatestToast());
		// Null means no AudioService was started after the failed fetch.
		assertNull(host.service(AudioService.class));
	}

	private static String shown(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Downloads track 0, gives its file metadata, and long-presses it. */
	private Dialog infoOfADownloadedTrack(Audioplayer_1618583322_03ccce62dd activity) {
		trackList(activity).getChildAt(0).performClick();
		host.runStartedServices();
		String file = activity.cacheService.getItemPath(files[0]);
		// Metadata is registered under the cached file's path, so the path has to be read after
		// the download has run.
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Koplo Band");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Offline Hits");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Dangdut");
		// Any AsyncTask started by the long press then runs its background work inline during
		// performLongClick; the idle below runs what it posted to the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		trackList(activity).getChildAt(0).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the most recently shown dialog, which is the info dialog opened by the long
		// press.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void infoOfACachedTrackShowsItsMetadata() throws Exception {
		TrackServer server = new TrackServer(18765, new File("stubs/trackserver"));
		try {
			Dialog dialog = infoOfADownloadedTrack(start());
			assertTrue(dialog.isShowing());
			// Each info line is its format string filled with the value, for example info_artist
			// with "Koplo Band".
			assertEquals(app.getString(R.string.info_title, titles[0]), shown(dialog, R.id.info_title));
			assertEquals(app.getString(R.string.info_artist, "Koplo Band"), shown(dialog, R.id.info_artist));
			assertEquals(app.getString(R.string.info_album, "Offline Hits"), shown(dialog, R.id.info_album));
			assertEquals(app.getString(R.string.info_genre, "Dangdut"), shown(dialog, R.id.info_genre));
			assertEquals(app.getString(R.string.info_file, files[0]), shown(dialog, R.id.info_file));
			// The delete button is enabled because track 0 is in the cache.
			assertTrue(dialog.findViewById(R.id.delete_track).isEnabled());
		} finally {
			server.stop();
		}
	}

	@Test
	public void theInfoDialogDeletesTheOfflineCopy() throws Exception {
		TrackServer server = new TrackServer(18765, new File("stubs/trackserver"));
		try {
			Audioplayer_1618583322_03ccce62dd activity = start();
			Dialog dialog = infoOfADownloadedTrack(activity);
			// The path is read before deleting, since afterwards the cache no longer reports the
			// item.
			File file = new File(activity.cacheService.getItemPath(files[0]));
			assertTrue(file.exists());
			dialog.findViewById(R.id.delete_track).performClick();
			// Idling runs work the click posted to the main looper before the file, cache flag and
			// dialog are checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(file.exists());
			assertFalse(activity.cacheService.isItemCached(files[0]));
			assertFalse(dialog.isShowing());
		} finally {
			server.stop();
		}
	}

	@Test
	public void infoOfATrackNotInTheCacheShowsItsTitleAndFileOnly() {
		Audioplayer_1618583322_03ccce62dd activity = start();
		// Track 2 was never downloaded in this test, so no metadata is available for it.
		trackList(activity).getChildAt(2).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.info_title, titles[2]), shown(dialog, R.id.info_title));
		// Artist and genre are formatted with empty strings rather than left out.
		assertEquals(app.getString(R.string.info_artist, ""), shown(dialog, R.id.info_artist));
		assertEquals(app.getString(R.string.info_genre, ""), shown(dialog, R.id.info_genre));
		assertEquals(app.getString(R.string.info_file, files[2]), shown(dialog, R.id.info_file));
		// With no cached copy there is nothing to delete, so the button is disabled.
		assertFalse(dialog.findViewById(R.id.delete_track).isEnabled());
	}

	@Test
	public void trackInfoThatTakesTooLongShowsAToastInstead() {
		List<Runnable> neverRun = new ArrayList<>();
		// The executor only collects tasks and never runs them, so the info lookup can never
		// finish.
		ShadowPausedAsyncTask.overrideExecutor(neverRun::add);
		Audioplayer_1618583322_03ccce62dd activity = start();
		// Marks files[0] as downloaded without fetching it, so the long press goes down the
		// cached-track path that needs the lookup.
		activity.cacheService.setItemDownloaded(files[0], true);
		trackList(activity).getChildAt(0).performLongClick();
		// Advances the main looper clock by exactly TRACK_INFO_TIMEOUT_MILLIS, enough for the
		// timeout to fire.
		shadowOf(Looper.getMainLooper()).idleFor(
				Duration.ofMillis(Audioplayer_1618583322_03ccce62dd.TRACK_INFO_TIMEOUT_MILLIS));
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getDialogById(3));
		assertNull(shadowOf(activity).getDialogById(2));
		// With neither dialog created and infoReady still false, the toast is the only result of
		// the long press.
		assertFalse(activity.infoReady);
	}
}
