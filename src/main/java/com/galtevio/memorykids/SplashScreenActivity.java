package com.galtevio.memorykids;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

public class SplashScreenActivity extends Activity {

	protected boolean active = true;
	protected int splashTime = 3000; // time to display the splash screen in ms
	public static Boolean checkAd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		AllServices.HideSystemBar(this);

		setContentView(R.layout.splash_screen);

		// Check flow number of application
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// FlowData counts launches. It is 1 on the first launch and grows by one on each later
		// launch.
		if (prefs.getInt("FlowData", 0) == 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("FlowData", 1);
			editor.apply();
		} else {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("FlowData", prefs.getInt("FlowData", 0) + 1);
			editor.apply();
		}

		// apply() updates the in-memory preferences at once, so this read sees the new count. The
		// alternate ad IDs are set on launches 5, 10, 15 and so on.
		if (prefs.getInt("FlowData", 0) > 1
				&& prefs.getInt("FlowData", 0) % 5 == 0) {
			// Set new admob id
			AllServices.START_INTERSTITIAL_AD_ID = "YOUR_START_INTERSTITIAL_AD_ID";
			AllServices.INTERSTITIAL_AD_ID = "YOUR_INTERSTITIAL_AD_ID";
			AllServices.BANNER_AD_ID = "YOUR_BANNER_AD_ID";
		}

		// Load Iterstitial Ad View
		AllServices.LoadStartInterstitialAd(getBaseContext());

		// Get new game for Splash Screen
		new AllServices.TaskGetNewGame().execute("");

		Thread splashTread = new Thread() { // thread for displaying the
											// SplashScreen
			@Override
			public void run() {
				try {
					int waited = 0;
					// Waits up to splashTime in 100 ms steps and leaves early once active turns
					// false.
					while (active && (waited < splashTime)) {
						sleep(100);
						if (active) {
							waited += 100;
						}
					}
				} catch (Exception e) {
					e.toString();
				} finally {
					// Runs even if the wait fails, so the main menu opens and shows its start
					// interstitial, unless back has already closed the splash.
					if (!isFinishing()) {
						SplashScreenActivity.checkAd = true;
						Intent intent = new Intent(getApplicationContext(),
								MainMenuActivity.class);
						startActivity(intent);
						finish();
					}
				}
			}
		};
		splashTread.start();
	}

	@Override
	public void onBackPressed() {
		finish();
		active = false;
		System.gc();
	}
}
