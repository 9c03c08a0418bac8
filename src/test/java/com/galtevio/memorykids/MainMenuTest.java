/*
 * Drives a main menu opened through openMenu and checks what each control does. The difficulty
 * buttons appear only after the background animation, and each starts the game once with its
 * level. The rate, more-games and share buttons send store and chooser intents. The exit dialog
 * carries MoreGameView and three buttons, the volume keys move the music stream, and screen views
 * and button events reach the analytics log. assertStorePage checks every store intent for
 * ACTION_VIEW, the exact URI and the NEW_TASK flag that OpenStore adds.
 */
package com.galtevio.memorykids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class MainMenuTest extends AppTestCase {

	private static final int[] MODE_BUTTONS = { R.id.easyBtn, R.id.mediumBtn, R.id.hardBtn };

	@Test
	public void difficultyButtonsShowOnlyAfterTheBackgroundSlidDownAndBarsStayHidden() throws Exception {
		ActivityController<MainMenuActivity> controller = openMenu();
		MainMenuActivity menu = controller.get();
		View decor = menu.getWindow().getDecorView();

		controller.pause().resume();
		// The first frames of the slide-down.
		for (int frame = 0; frame < 10; frame++) shadowOf(Looper.getMainLooper()).runOneTask();
		for (int id : MODE_BUTTONS) assertEquals(View.INVISIBLE, menu.findViewById(id).getVisibility());
		idle(1500);
		for (int id : MODE_BUTTONS) assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());

		int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		// Gaining focus calls HideSystemBar, which sets both hidden flags.
		controller.windowFocusChanged(true);
		assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
		// Clearing the flags and dispatching the change imitates a swipe that brings the bars in,
		// and the menu's listener must hide them again.
		decor.setSystemUiVisibility(0);
		decor.dispatchSystemUiVisibilityChanged(0);
		assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
	}

	@Test
	public void startInterstitialIsShownOnceAfterTheSplash() throws Exception {
		// The first menu after the splash uses up checkAd: it resets the counter and clears the
		// flag. A second menu built from the same intent therefore leaves the counter at 2.
		MainMenuActivity.countShowAds = 2;
		ActivityController<MainMenuActivity> controller = openMenu();
		assertFalse(SplashScreenActivity.checkAd);
		assertEquals(0, MainMenuActivity.countShowAds);

		MainMenuActivity.countShowAds = 2;
		start(controller.getIntent());
		assertEquals(2, MainMenuActivity.countShowAds);
	}

	@Test
	public void eachDifficultyStartsTheGameOnceWithItsLevel() throws Exception {
		ActivityController<MainMenuActivity> controller = openMenu();
		MainMenuActivity menu = controller.get();
		for (int level = 0; level < MODE_BUTTONS.length; level++) {
			menu.findViewById(MODE_BUTTONS[level]).performClick();
			// A second tap before the menu is resumed starts nothing.
			menu.findViewById(MODE_BUTTONS[(level + 1) % 3]).performClick();
			idle(1000);
			Intent game = nextStartedActivity(0);
			assertEquals(GamePlayActivity.class.getName(), game.getComponent().getClassName());
			assertEquals(level, game.getBundleExtra("GameMode").getInt("difficultyLevel"));
			// The second tap started nothing more.
			assertNull(nextStartedActivity(0));

			// Resuming the menu enables the buttons again for the next level.
			controller.pause().resume();
			idle(1500);
		}
	}

	@Test
	public void rateOpensThisAppsStorePage() throws Exception {
		openMenu().get().findViewById(R.id.rateBtn).performClick();
		// The package in the URI is the test app's own package name.
		assertStorePage("market://details?id=com.galtevio.memorykids", nextStartedActivity(0));
	}

	@Test
	public void moreGamesOpensTheMakersStorePage() throws Exception {
		openMenu().get().findViewById(R.id.moreGameBtn).performClick();
		assertStorePage("market://search?q=pub:" + AllServices.PUBLISHER_NAME, nextStartedActivity(0));
	}

	@Test
	public void shareOffersTheAppsNameAndStoreLink() throws Exception {
		openMenu().get().findViewById(R.id.shareBtn).performClick();
		Intent chooser = nextStartedActivity(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// The text begins with the app's name and ends with the store link for the app's package.
		assertTrue(text, text.startsWith("Memory Kids ") && text.endsWith("details?id=com.galtevio.memorykids"));
	}

	@Test
	public void exitButtonAndBackKeyOpenTheExitDialog() throws Exception {
		ActivityController<MainMenuActivity> controller = openMenu();
		MainMenuActivity menu = controller.get();

		menu.findViewById(R.id.exitBtn).performClick();
		// Neutral only closes the dialog and keeps the menu running.
		AlertDialog dialog = clickExitDialogButton(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(dialog.isShowing());
		assertFalse(menu.isFinishing());

		// The menu consumes back and opens the same exit dialog instead of closing.
		assertTrue(menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		clickExitDialogButton(DialogInterface.BUTTON_NEGATIVE);
		// Negative opens this app's store page and keeps the menu running.
		assertStorePage("market://details?id=com.galtevio.memorykids", nextStartedActivity(0));
		assertFalse(menu.isFinishing());

		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		clickExitDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Only the positive button finishes the menu.
		assertTrue(menu.isFinishing());
		controller.pause().stop().destroy();
		assertReleased(menu, "buttonClickSound");
	}

	@Test
	public void exitDialogShowsTheNewGameFromTheFeedOrElseMoreGames() throws Exception {
		// A local file URL works as the feed because URL.openStream also reads file: URLs.
		String stub = new File("stubs/new_game.json").toURI().toString();
		String stubPage = "market://details?id=com.example.shapeskids";
		String makerPage = "market://search?q=pub:" + AllServices.PUBLISHER_NAME;
		File notJson = File.createTempFile("feed", ".json");
		Files.write(notJson.toPath(), "<html>no game</html>".getBytes("UTF-8"));
		// Each feed that can't be read follows one that could, whose game it must drop.
		String[][] feeds = { { stub, "Shapes Kids", stubPage }, { notJson.toURI().toString(), "More games", makerPage },
				{ stub, "Shapes Kids", stubPage }, { "YOUR_NEW_GAME_URL", "More games", makerPage } };
		for (String[] feed : feeds) {
			// NEW_GAME_URL is read when the splash's fetch runs, so it is set before each
			// openMenu.
			AllServices.NEW_GAME_URL = feed[0];
			// Each openMenu launches the splash again, fetching the feed anew before the menu and
			// its dialog are built.
			openMenu().get().findViewById(R.id.exitBtn).performClick();
			TextView moreGame = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
			assertEquals(feed[1], moreGame.getText().toString());
			moreGame.performClick();
			// A kept game opens its own store page; without one, the tap falls back to the maker's
			// store search.
			assertStorePage(feed[2], nextStartedActivity(0));
		}
		notJson.delete();
	}

	@Test
	public void volumeKeysChangeTheMusicVolume() throws Exception {
		MainMenuActivity menu = openMenu().get();
		AudioManager audio = (AudioManager) menu.getSystemService(Context.AUDIO_SERVICE);
		// Starting at 5 leaves room in both directions: down gives 4, and up returns to 5.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

		// True means the menu handled the key itself.
		assertTrue(menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void screenViewAndButtonEventsReachTheTracker() throws Exception {
		MainMenuActivity menu = openMenu().get();
		// Dry-run hits are logged under GAv4, and the screen name and hit type must appear
		// together in one message.
		assertLogged("GAv4", "cd=Main Menu Screen", "t=screenview");

		String[][] events = { { "easyBtn", "Easy Mode", "Game Mode" }, { "mediumBtn", "Medium Mode", "Game Mode" },
				{ "hardBtn", "Hard Mode", "Game Mode" }, { "rateBtn", "Rate Button", "Function Button" },
				{ "moreGameBtn", "More Game Button", "Function Button" }, { "shareBtn", "Share Button", "Function Button" } };
		for (String[] event : events) {
			// Button ids are looked up by field name in R.id, so each row names the view to click.
			menu.findViewById(R.id.class.getField(event[0]).getInt(null)).performClick();
			assertLogged("GAv4", "ea=" + event[1] + ", ec=" + event[2], "t=event");
		}
	}

	private static void assertLogged(String tag, String... parts) throws InterruptedException {
		// Polls for up to five seconds because a hit may be logged some time after the click.
		long deadline = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < deadline) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
				boolean all = true;
				for (String part : parts) all &= item.msg.contains(part);
				if (all) return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError(tag + " never logged " + String.join(" ", parts));
	}

	private static AlertDialog clickExitDialogButton(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Every exit dialog must carry MoreGameView as its custom view.
		assertTrue(shadowOf(dialog).getView() instanceof AllServices.MoreGameView);
		dialog.getButton(which).performClick();
		// Lets the work posted by the click run before the caller checks the results.
		idle(100);
		return dialog;
	}

	private static void assertStorePage(String uri, Intent intent) {
		assertNotNull(intent);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(uri, intent.getDataString());
		// OpenStore adds NEW_TASK, so an intent without it fails here.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
