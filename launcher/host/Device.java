package host;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * The device's part under Robolectric, which decodes no media: a MediaPlayer given a file that
 * the JDK can read as audio (the placeholder WAV tracks) plays it for its real length.
 */
public final class Device {
	private Device() {
	}

	public static void playAudioFiles() {
		// This replaces the provider for every data source. A file the JDK cannot read as audio
		// fails the setDataSource call.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			String path = ReflectionHelpers.getField(dataSource, "dataSource");
			try {
				AudioFileFormat format = AudioSystem.getAudioFileFormat(new File(path));
				// For example, 88200 frames at 44100 Hz give 2000 ms. Multiplying as a long first
				// keeps long tracks from overflowing int.
				int millis = (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
				return new ShadowMediaPlayer.MediaInfo(millis, 0);
			} catch (IOException | UnsupportedAudioFileException e) {
				throw new IllegalArgumentException("Not an audio file: " + path, e);
			}
		});
	}
}
