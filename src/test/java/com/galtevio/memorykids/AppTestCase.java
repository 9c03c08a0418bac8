/*
 * Base class for Robolectric tests that drive the whole app through its real intents. launch
 * builds the splash from the launcher intent, nextStartedActivity polls for each intent the app
 * starts, and start builds the activity that intent names. Tests therefore follow the same path
 * that a user's taps take. setUpHost runs before every test so that MediaPlayer.create gets a
 * player and analytics hits stay off the network.
 */
package com.galtevio.memorykids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * Starts the app as Android does: from the manifest's launcher activity, through the intents that
 * the app itself starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@Before
	public void setUpHost() {
		// The host's part: media that MediaPlayer.create can open, and the manifest's permissions.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		// Analytics hits are logged, not sent.
		GoogleAnalytics.getInstance(app).setDryRun(true);
	}

	static SplashScreenActivity launch() {
		Application app = RuntimeEnvironment.getApplication();
		// The launcher intent names the manifest's launcher activity, which launch then casts to
		// SplashScreenActivity.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return (SplashScreenActivity) start(intent).get();
	}

	/** Builds and resumes the activity that an intent of the app names. */
	@SuppressWarnings("unchecked")
	static ActivityController<? extends Activity> start(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup runs the lifecycle through create, start and resume, so the activity returned
			// is already resumed.
			return Robolectric.buildActivity(type, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the next activity that the app starts, from any thread. */
	static Intent nextStartedActivity(long timeoutMillis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		Intent intent;
		// Each pass also runs due main-looper tasks, so delayed Handler posts can fire. With a
		// timeout of 0 the queue is checked exactly once, with no waiting.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
				&& System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		return intent;
	}

	/** Launches the app and lets the splash screen open the main menu at once. */
	@SuppressWarnings("unchecked")
	static ActivityController<MainMenuActivity> openMenu() throws Exception {
		SplashScreenActivity splash = launch();
		splash.active = false;
		Intent menu = nextStartedActivity(2000);
		assertNotNull(menu);
		// The menu is built only after the fetch has finished, so its MoreGameView sees this
		// launch's result.
		awaitNewGameTask();
		return (ActivityController<MainMenuActivity>) start(menu);
	}

	/** Waits until the splash's TaskGetNewGame has run, onPostExecute included. */
	static void awaitNewGameTask() throws Exception {
		// The serial executor runs tasks in order, so this empty task completes only after the
		// earlier TaskGetNewGame's background work. Idling the main looper then delivers that
		// task's onPostExecute.
		FutureTask<Void> after = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		after.get(10, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
	}

	/** Checks that each named MediaPlayer of the activity has been released. */
	static void assertReleased(Activity activity, String... players) throws Exception {
		for (String name : players) {
			// The private player fields are read by name, so renaming one of them makes this check
			// fail.
			Field field = activity.getClass().getDeclaredField(name);
			field.setAccessible(true);
			// END is the state a player is left in after release.
			assertEquals(name, ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) field.get(activity)).getState());
		}
	}

	static void idle(long millis) {
		// Advances the main looper's clock by millis and runs every post due by then, such as
		// clock ticks and the turn-back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
