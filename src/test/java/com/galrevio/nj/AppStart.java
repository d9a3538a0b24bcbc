package com.galrevio.nj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would: the launcher's intent, the splash screen's hand-over after 3 s,
 * and a picture of the screen it hands over to, written to target/main-screen.png. Run it with the
 * README's start command; the plain test run skips it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppCase {

	@Test
	public void start() throws Exception {
		// Taken from the package manager, so the test starts whatever class the manifest names as
		// launcher.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.galrevio.nj");
		System.out.println("launching " + launch.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Waits, at most ten seconds, until start-up has stored an account's loginname.
		waitFor(() -> userInfo().getString("loginname", null) != null);
		System.out.println("account " + userInfo().getString("id", null) + " kept in usr_info");
		// Advances looper time by 3 s so the delayed hand-over runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Null here means nothing was started yet, and the next line throws.
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("handed over to " + next.getComponent().getClassName());
		Activity main = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		// Runs work the new screen posted during setup before it is drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		View decor = main.getWindow().getDecorView();
		// Sized to the decor view's layout; a zero width or height makes createBitmap throw
		// IllegalArgumentException.
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		// Relative path, resolved against the test run's working directory; target/ must exist or
		// the stream cannot open.
		File file = new File("target/main-screen.png");
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("main screen drawn to " + file.getAbsolutePath());
	}
}
