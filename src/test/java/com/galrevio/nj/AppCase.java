/*
 * Gives every Robolectric test a common setup and shared helpers. Before each test it replaces the
 * sandbox feature flags and the shared driver list. Tests then read the usr_info preferences, read
 * the text of views, build sample drivers, and wait for work that the app runs on other threads.
 * waitFor is the only way these tests let background results land, because it runs the main looper
 * between checks.
 */
package com.galrevio.nj;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.galrevio.nj.application.MyApplication;
import com.galrevio.nj.model.DriverDetails;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Android's part for the tests: the host's flags, a fresh driver list, and waiting for the app's threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

	@Before
	public void hostSetup() {
		// ActivityGroup's LocalActivityManager asks the SDK-sandbox check, which needs the host's flags
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		// MyApplication.driverList is static, so without a new list here drivers added in one test
		// would show up as markers and rows in the next.
		MyApplication.driverList = new ArrayList<DriverDetails>();
	}

	public static SharedPreferences userInfo() {
		// Uses the same preferences name and mode as the app, so values written here are what the
		// screens read.
		return RuntimeEnvironment.getApplication().getSharedPreferences("usr_info", Context.MODE_PRIVATE);
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is fixed before the first check, so a slow condition fails with an
		// AssertionError after about ten seconds rather than hanging.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first runs anything that background threads posted to the main thread, so the
			// check sees their results.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			// The short sleep gives background threads time to make progress between passes.
			Thread.sleep(20);
		}
	}

	/**
	 * Fills only the fields that the map and list read, at the given position and busy state; the
	 * phone is built from the id, so each driver gets a different one.
	 */
	public static DriverDetails driver(int id, int ifbusy, double x, double y) {
		DriverDetails d = new DriverDetails();
		d.id = id;
		d.nickname = "司机" + id;
		d.ifbusy = ifbusy;
		d.x = x;
		d.y = y;
		d.xinji = "80";
		d.jialing = "6";
		d.telphone = "139000" + id + "0";
		return d;
	}
}
