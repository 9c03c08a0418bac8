/*
 * Checks the launch sequence that starts from the launcher intent. It covers the splash layout,
 * the single shared analytics tracker, the timed hand-off to the main menu, back pressed on the
 * splash, and the launch count kept in default SharedPreferences under FlowData. checkAd is a
 * static, so each test sets it to false first and then reads whether the hand-off set it.
 */
package com.galtevio.memorykids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.galtevio.memorykids.Analytics.TrackerName;

public class LaunchTest extends AppTestCase {

	@Test
	public void launchShowsSplashThenOpensMainMenuAfterThreeSeconds() throws Exception {
		SplashScreenActivity.checkAd = false;
		long started = System.currentTimeMillis();
		SplashScreenActivity splash = launch();

		assertNotNull(splash.findViewById(R.id.lyt_splash));
		Analytics app = (Analytics) splash.getApplication();
		// Two calls return the same instance, so the tracker is created only once.
		assertSame(app.getTracker(TrackerName.APP_TRACKER), app.getTracker(TrackerName.APP_TRACKER));

		// No menu may start within two seconds of launch. The window is measured from before
		// launch, so build time counts against it.
		assertNull(nextStartedActivity(2000 - (System.currentTimeMillis() - started)));
		// The menu must then arrive within three more seconds.
		Intent menu = nextStartedActivity(3000);
		assertNotNull(menu);
		assertEquals(MainMenuActivity.class.getName(), menu.getComponent().getClassName());
		assertTrue(SplashScreenActivity.checkAd);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void backOnTheSplashClosesTheAppWithoutOpeningTheMainMenu() throws Exception {
		SplashScreenActivity.checkAd = false;
		SplashScreenActivity splash = launch();
		splash.onBackPressed();
		assertTrue(splash.isFinishing());
		// The wait runs past the usual three seconds, which shows the delayed start never fires
		// after back.
		assertNull(nextStartedActivity(3500));
		assertFalse(SplashScreenActivity.checkAd);
	}

	@Test
	public void launchesAreCountedAndEveryFifthSwitchesTheAdIds() throws Exception {
		for (int launch = 1; launch <= 5; launch++) {
			SplashScreenActivity splash = launch();
			splash.active = false;
			assertNotNull(nextStartedActivity(2000));

			// Preferences persist across the launches within one test, so the count climbs from 1
			// to 5.
			assertEquals(launch, PreferenceManager.getDefaultSharedPreferences(splash).getInt("FlowData", 0));
			String[] alternates = { "YOUR_START_INTERSTITIAL_AD_ID", "YOUR_INTERSTITIAL_AD_ID", "YOUR_BANNER_AD_ID" };
			String[] ids = { AllServices.START_INTERSTITIAL_AD_ID, AllServices.INTERSTITIAL_AD_ID, AllServices.BANNER_AD_ID };
			for (int i = 0; i < ids.length; i++) {
				// Only the fifth launch switches to the alternate ids; launches 1 to 4 keep the
				// main ones.
				if (launch < 5) {
					assertNotEquals(alternates[i], ids[i]);
				} else {
					assertEquals(alternates[i], ids[i]);
				}
			}
		}
	}
}
