package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnoria.dangdut_koplo_terbaru_2020_offline.AudioCacheService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import trackserver.TrackServer;

/**
 * Starts the app as Android would, with Robolectric as its host: serves the tracks with the
 * stand-in track server on port 18765 (or -Dtrackserver.port), makes AudioCacheService
 * bindable, launches the launcher activity of the manifest, runs the services it starts, then
 * prints the texts on the screen and saves a PNG of it to target/screen.png.
 * Run with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void launch() throws Exception {
		// The port comes from -Dtrackserver.port, defaulting to 18765. The finally block stops the
		// server, so a launch that throws does not leave the port taken.
		TrackServer server = new TrackServer(Integer.getInteger("trackserver.port", 18765),
				new File("stubs/trackserver"));
		try {
			// This goes in before anything starts, so any MediaPlayer the app creates already gets
			// real track lengths.
			Device.playAudioFiles();
			ServiceHost host = new ServiceHost();
			// The binder has to be registered before the activity's onCreate calls bindService, or
			// that bind gets no service.
			host.bind(AudioCacheService.class);
			Application app = RuntimeEnvironment.getApplication();
			// This returns null when the manifest has no launcher activity, and the getComponent()
			// call below then throws.
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Class<? extends Activity> activityClass =
					Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
			// Services started during setup, such as the playlist load, run only here. The idle
			// afterwards delivers what they posted.
			host.runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();

			View screen = activity.getWindow().getDecorView();
			System.out.println("Screen of " + activityClass.getSimpleName() + ":");
			printTexts(screen);
			// createBitmap throws IllegalArgumentException when the decor view has a zero width or
			// height.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File png = new File("target/screen.png");
			try (OutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Saved " + png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View view) {
		// A view that is GONE or INVISIBLE is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
		}
	}
}
