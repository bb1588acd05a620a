/*
 * Exercises the audio cache service under Robolectric against a local TrackServer that serves a
 * WAV track and an HTML page. ServiceHost binds the service, and host.runStartedServices is called
 * before results are checked. A Broadcasts recorder captures the DOWNLOADED, DELETED and ERROR
 * broadcasts. Work that ends on another thread is polled with await. The tests check the in-memory
 * cache, the file on disk and the cache file saved in the app's files.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import host.ServiceHost;
import trackserver.TrackServer;

/** AudioCacheService as Android runs it, with the services it starts and their broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final File TRACK = new File("stubs/trackserver/track1.wav");

	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	private TrackServer server;
	private AudioCacheService service;
	private Broadcasts broadcasts;
	private String track;

	@Before
	public void setUp() throws Exception {
		// The served folder lives in the app's cache dir; page.html gives the tests a response
		// that is not audio.
		File folder = new File(app.getCacheDir(), "server");
		folder.mkdirs();
		Files.copy(TRACK.toPath(), new File(folder, "track.wav").toPath());
		Files.write(new File(folder, "page.html").toPath(), "<html></html>".getBytes(StandardCharsets.UTF_8));
		server = new TrackServer(0, folder);
		track = server.url() + "track.wav";
		// Registers every cache file name the tests use before the service is bound.
		for (String name : new String[] {"cache.txt", "other.txt", "b.txt"}) {
			AudioCacheService.registerCache(name, null);
		}
		service = host.bind(AudioCacheService.class);
		// Sets the current cache file and runs the services that this starts, so each test begins
		// with cache.txt in place.
		service.setCurrentFile("cache.txt");
		host.runStartedServices();
		// The recorder is created only after setup, so broadcasts from setUp are not counted; the
		// count of 2 below relies on this.
		broadcasts = new Broadcasts(app, AudioCacheService.BROADCAST_DOWNLOADED,
				AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Returns whether downloadItem accepted the request, after running the services it started.
	 */
	private boolean download(String uri) {
		boolean started = service.downloadItem(uri, false, false, null);
		host.runStartedServices();
		return started;
	}

	/**
	 * Polls up to 500 times at 10 ms intervals, about five seconds. Each pass idles the main
	 * looper so posted broadcasts are delivered, and the final assert fails the test if the
	 * condition never held.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * A broadcast counts only when both its action and its EXTRA_FROM_URI match.
	 */
	private boolean received(String action, String uri) {
		for (Intent intent : broadcasts.received) {
			if (intent.getAction().equals(action)
					&& uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) return true;
		}
		return false;
	}

	@Test
	public void downloadsATrackIntoTheCacheAndSavesTheCacheFile() throws Exception {
		assertTrue(download(track));
		assertTrue(received(AudioCacheService.BROADCAST_DOWNLOADED, track));
		assertTrue(service.isItemCached(track));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(track).status);
		assertArrayEquals(Files.readAllBytes(TRACK.toPath()),
				Files.readAllBytes(new File(service.getItemPath(track)).toPath()));
		// Loading the cache file from disk proves the download was saved, not only kept in memory.
		assertTrue(AudioCacheMap.load(app, "cache.txt").isCached(track));
	}

	@Test
	public void refusesAPageAMissingTrackAndDownloadsWithoutANetwork() {
		String page = server.url() + "page.html";
		String missing = server.url() + "missing.wav";
		// Both requests are accepted but end in ERROR: the page is refused and the missing track
		// returns 404. That gives exactly two ERROR broadcasts, the second for the 404.
		assertTrue(download(page));
		assertTrue(download(missing));
		assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(page).status);
		assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(missing).status);
		assertFalse(service.isItemCached(page));
		assertFalse(service.isItemCached(missing));
		assertFalse(new File(service.getItemPath(page)).exists());
		assertEquals(2, broadcasts.received.size());
		assertTrue(broadcasts.received.get(1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));

		// With no network, downloadItem refuses the request, starts no service and leaves the
		// service out of the foreground.
		offline();
		assertFalse(service.downloadItem(track, false, false, null));
		assertNull(shadowOf(app).peekNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	/**
	 * A null active network is how the connectivity shadow reports being offline.
	 */
	private void offline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	@Test
	public void cancelsADownload() {
		service.downloadItem(track, false, false, null);
		// The cancel is made while the download is still only queued, before any started service
		// has run.
		assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(track).status);
		service.cancelDownload(track);
		host.runStartedServices();
		assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(track).status);
		assertFalse(service.isItemCached(track));
		assertFalse(new File(service.getItemPath(track)).exists());
	}

	@Test
	public void deletesACachedTrackWithoutANetwork() throws Exception {
		download(track);
		final File file = new File(service.getItemPath(track));
		offline();
		// Deleting needs no network. The file is removed asynchronously, so the test waits for the
		// DELETED broadcast.
		assertTrue(service.deleteItem(track));
		await(() -> received(AudioCacheService.BROADCAST_DELETED, track));
		assertFalse(file.exists());
		assertFalse(service.isItemCached(track));
	}

	@Test
	public void aDownloadStartedBeforeTheCacheFileIsSetEndsInIt() {
		// A freshly bound service has no current cache file; the download it queues still ends up
		// in b.txt once that file is set.
		AudioCacheService fresh = new ServiceHost().bind(AudioCacheService.class);
		fresh.downloadItem(track, false, false, null);
		fresh.setCurrentFile("b.txt");
		host.runStartedServices();
		assertTrue(fresh.isItemCached(track));
	}

	@Test
	public void aNewInstanceLoadsTheSavedCache() {
		download(track);
		service.onDestroy();
		AudioCacheService.registerCache("cache.txt", null);
		// A second instance does not see the track until setCurrentFile loads the saved cache.txt.
		AudioCacheService second = new ServiceHost().bind(AudioCacheService.class);
		assertFalse(second.isItemCached(track));
		second.setCurrentFile("cache.txt");
		host.runStartedServices();
		assertTrue(second.isItemCached(track));
	}

	@Test
	public void mergesAnotherCacheFileOnceAndDeletesIt() throws Exception {
		File copy = new File(app.getCacheDir(), "other.wav");
		Files.copy(TRACK.toPath(), copy.toPath());
		// Builds a separate cache file that points the track at a local copy and marks it as
		// downloaded.
		AudioCacheMap other = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
		other.setPath(track, copy.getPath());
		other.setDownloaded(track, true);
		other.save(app, "other.txt");

		service.mergeCacheFile("other.txt");
		host.runStartedServices();
		assertTrue(service.isItemCached(track));
		assertEquals(copy.getPath(), service.getItemPath(track));
		// The merged file is removed asynchronously, so the test polls until it is gone.
		await(() -> !app.getFileStreamPath("other.txt").exists());

		// Merging a file that no longer exists starts no service.
		service.mergeCacheFile("other.txt");
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void aDownloadFinishedForAnotherCacheFileIsMarkedInThatFile() throws Exception {
		// The current file switches to b.txt before the download runs. The finished download is
		// marked in cache.txt, both in memory and on disk, while the service's current cache does
		// not hold it.
		service.downloadItem(track, false, false, null);
		service.setCurrentFile("b.txt");
		host.runStartedServices();
		assertTrue(received(AudioCacheService.BROADCAST_DOWNLOADED, track));
		assertFalse(service.isItemCached(track));
		assertTrue(AudioCacheService.getCache("cache.txt").isCached(track));
		assertTrue(AudioCacheMap.load(app, "cache.txt").isCached(track));
	}
}
