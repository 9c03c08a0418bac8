/*
 * Static helpers that every screen shares. Two interstitial ads are loaded into static fields and
 * shown later, but only once they have loaded. A background fetch gets the maker's new game, and
 * MoreGameView reads the result when it is built. The rest builds store and share intents and sets
 * the full-screen flags. The ad ids and the feed URL are mutable statics, read only when LoadAd or
 * the fetch runs, so any change to them must come before those calls. A Display call made before
 * its Load call finds null and shows nothing.
 */
package com.galtevio.memorykids;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The services that the screens share: AdMob ads, the maker's new game, the store pages, sharing
 * and the hidden system bars.
 */
public class AllServices {

	// AdMob ad unit ids. SplashScreenActivity switches them to its alternates on every fifth launch.
	public static String START_INTERSTITIAL_AD_ID = "YOUR_MAIN_START_INTERSTITIAL_AD_ID";
	public static String INTERSTITIAL_AD_ID = "YOUR_MAIN_INTERSTITIAL_AD_ID";
	public static String BANNER_AD_ID = "YOUR_MAIN_BANNER_AD_ID";

	// The maker's new-game feed: a JSON object with the game's "name" and its store "package".
	public static String NEW_GAME_URL = "YOUR_NEW_GAME_URL";
	// The maker's name in the store, for the more games page.
	public static String PUBLISHER_NAME = "YOUR_PUBLISHER_NAME";

	/**
	 * Each Load call replaces the ad kept here with a new one, and the matching Display call shows
	 * whatever is kept at that moment.
	 */
	private static InterstitialAd startInterstitialAd;
	private static InterstitialAd interstitialAd;
	// The game that TaskGetNewGame fetched, or null when there is none.
	private static JSONObject newGame;

	/**
	 * Hides the status and navigation bars until the user swipes them in for a moment.
	 */
	public static void HideSystemBar(Activity activity) {
		// The LAYOUT flags keep the content laid out as if the bars were gone, so nothing shifts
		// when they reappear. IMMERSIVE_STICKY makes a swipe show the bars only for a moment.
		activity.getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	public static void LoadStartInterstitialAd(Context context) {
		startInterstitialAd = LoadAd(context, START_INTERSTITIAL_AD_ID);
	}

	public static void DisplayStartInterstitialAd(Context context) {
		DisplayAd(startInterstitialAd);
	}

	public static void LoadInterstitialAd(Context context) {
		interstitialAd = LoadAd(context, INTERSTITIAL_AD_ID);
	}

	public static void DisplayInterstitialAd(Context context) {
		DisplayAd(interstitialAd);
	}

	/**
	 * loadAd is asynchronous and returns at once, so the ad becomes showable only later. DisplayAd
	 * checks for that with isLoaded.
	 */
	private static InterstitialAd LoadAd(Context context, String adUnitId) {
		InterstitialAd ad = new InterstitialAd(context);
		ad.setAdUnitId(adUnitId);
		ad.loadAd(new AdRequest.Builder().build());
		return ad;
	}

	private static void DisplayAd(InterstitialAd ad) {
		// Nothing is queued: an ad that is null, still loading or failed is skipped, and that
		// chance to show it is lost.
		if (ad != null && ad.isLoaded()) {
			ad.show();
		}
	}

	/**
	 * Reads the maker's new game from NEW_GAME_URL and keeps it for MoreGameView. When the feed
	 * can't be read or parsed, no game is kept.
	 */
	public static class TaskGetNewGame extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			try (InputStream in = new URL(NEW_GAME_URL).openStream()) {
				// The \A delimiter makes Scanner return the whole body as one token. An empty body
				// makes next() throw, which lands in the catch like any read or parse error.
				JSONObject game = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
				// getString throws when a field is missing, so such a feed keeps no game.
				game.getString("name");
				game.getString("package");
				return game;
			} catch (Exception e) {
				// A failed fetch yields null, and onPostExecute stores it, so any game kept from
				// an earlier fetch is cleared.
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject game) {
			// Runs on the main thread, the same thread on which MoreGameView reads newGame.
			newGame = game;
		}
	}

	/**
	 * Shows the fetched new game, whose store page a tap opens; without one it offers the maker's
	 * other games.
	 */
	public static class MoreGameView extends TextView {
		public MoreGameView(final Context context) {
			super(context);
			// The game is captured once, so the label and the tap target always agree even if a
			// later fetch changes newGame.
			final JSONObject game = newGame;
			setText(game != null ? game.optString("name") : "More games");
			setGravity(Gravity.CENTER);
			setPadding(0, 40, 0, 40);
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (game != null) {
						OpenStore(context, "market://details?id=" + game.optString("package"));
					} else {
						MoreGameInStore(context);
					}
				}
			});
		}
	}

	public static void RateApp(Context context) {
		OpenStore(context, "market://details?id=" + context.getPackageName());
	}

	public static void MoreGameInStore(Context context) {
		// Uri.encode escapes spaces and symbols so the publisher name stays a single query value.
		OpenStore(context, "market://search?q=pub:" + Uri.encode(PUBLISHER_NAME));
	}

	public static void ShareApp(Context context) {
		String appName = context.getString(R.string.app_name);
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, appName);
		share.putExtra(Intent.EXTRA_TEXT, appName
				+ " https://play.google.com/store/apps/details?id=" + context.getPackageName());
		Intent chooser = Intent.createChooser(share, appName);
		// NEW_TASK lets the chooser start from a non-Activity context, such as the base context.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	// Callers pass the base context, so the store is started as a new task.
	private static void OpenStore(Context context, String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
