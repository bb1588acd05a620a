package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Device;
import host.ServiceHost;
import trackserver.TrackServer;

/** The player screen as the app starts it, with its services run as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	private final String[] files = app.getResources().getStringArray(R.array.playlist_files);
	private final String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
	private ActivityController<Audioplayer_1618583322_03ccce62dd> controller;

	@Before
	public void setUp() {
		Audioplayer_1618583322_03ccce62dd_PlaylistManager.setPlaylist(null);
		AudioCacheService.registerCache(Audioplayer_1618583322_03ccce62dd.AUDIO_CACHE_FILE, null);
		Device.playAudioFiles();
		host.bind(AudioCacheService.class);
	}

	private Audioplayer_1618583322_03ccce62dd start() {
		controller = Robolectric.buildActivity(Audioplayer_1618583322_03ccce62dd.class).setup();
		host.runStartedServices();
		return controller.get();
	}

	private static RecyclerView trackList(Audioplayer_1618583322_03ccce62dd activity) {
		return activity.findViewById(R.id.track_list);
	}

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
		assertEquals(Arrays.asList(titles), shownTitles(start()));
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1618583322_03ccce62dd_PlaylistManager.getStatus(app));
		assertTrue(app.getFileStreamPath(Audioplayer_1618583322_03ccce62dd.PLAYLIST_FILE).exists());

		controller.destroy();
		Audioplayer_1618583322_03ccce62dd_PlaylistManager.setPlaylist(null);
		assertEquals(Arrays.asList(titles), shownTitles(start()));
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1618583322_03ccce62dd_PlaylistManager.getStatus(app));
	}

	@Test
	public void tappingATrackDownloadsItAndPlaysTheLocalFile() throws Exception {
		TrackServer server = new TrackServer(18765, new File("stubs/trackserver"));
		try {
			Audioplayer_1618583322_03ccce62dd activity = start();
			trackList(activity).getChildAt(1).performClick();
			host.runStartedServices();
			assertTrue(activity.cacheService.isItemCached(files[1]));
			AudioService audio = host.service(AudioService.class);
			assertEquals(DataSource.toDataSource(activity.cacheService.getItemPath(files[1])),
					shadowOf(audio.player).getDataSource());
			assertTrue(audio.player.isPlaying());
			Notification notification = shadowOf(audio).getLastForegroundNotification();
			assertEquals(titles[1], notification.extras.getString(Notification.EXTRA_TITLE));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aTrackWhoseServerFailsShowsTheErrorAndPlaysNothing() {
		Audioplayer_1618583322_03ccce62dd activity = start();
		trackList(activity).getChildAt(0).performClick();
		host.runStartedServices();
		assertEquals(app.getString(R.string.unable_to_fetch_track, files[0]), ShadowToast.getTextOfLatestToast());
		assertNull(host.service(AudioService.class));
	}
}
