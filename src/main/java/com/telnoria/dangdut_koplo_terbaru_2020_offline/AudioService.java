/*
 * Plays one track at a time. Each PLAY start releases the previous MediaPlayer, goes foreground
 * with a notification and prepares the new player asynchronously; the player starts once it is
 * prepared. The playlist comes from a static field that onPlaylistLoaded and onPlaylistExpanded
 * set, and play reads it only for the notification text. Completion or a data-source failure takes
 * the service out of the foreground and stops it.
 */
package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Playback service: plays the fetched file of a track with MediaPlayer, in the foreground with
 * a notification naming the track and the playlist it plays from. The playlist managers hand it
 * that playlist.
 */
public class AudioService extends Service {
	static final String ACTION_PLAY = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioService.action.PLAY";
	static final String EXTRA_PATH = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioService.extra.PATH";
	static final String EXTRA_TITLE = "com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioService.extra.TITLE";
	private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";

	/**
	 * Static and volatile, so every instance shares it, and a value set from another thread is
	 * seen by the next play.
	 */
	private static volatile Playlist playlist;

	MediaPlayer player;

	static void onPlaylistLoaded(Playlist current) {
		playlist = current;
	}

	static void onPlaylistExpanded(Playlist current) {
		playlist = current;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Notification channels exist from Android O on, and there startForeground needs the
		// channel to exist before it is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			play(intent.getStringExtra(EXTRA_PATH), intent.getStringExtra(EXTRA_TITLE));
		}
		// START_NOT_STICKY: after its process is killed, the service is not recreated with a null
		// intent.
		return START_NOT_STICKY;
	}

	private void play(String path, String title) {
		// Releasing first means a tap on a second track never leaves two players running.
		release();
		Playlist current = playlist;
		startForeground(R.id.audio_playback_notification,
				new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
						.setContentTitle(title)
						.setContentText(current != null ? current.title : "")
						.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setSmallIcon(android.R.drawable.ic_media_play)
						.setOngoing(true)
						.setShowWhen(false)
						.build());
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				mediaPlayer.start();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				stopForeground(true);
				stopSelf();
			}
		});
		try {
			player.setDataSource(path);
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			stopForeground(true);
			stopSelf();
		}
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; clients can only start this service.
		return null;
	}
}
