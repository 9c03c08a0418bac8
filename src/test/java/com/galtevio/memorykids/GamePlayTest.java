/*
 * Plays the game through the menu's real buttons and checks the board, the tap rules, the timing
 * and the completed dialog. Tiles are found by board index and compared by their tags, which hold
 * each animal's drawable id, so the helpers can find twins without knowing the shuffle. shown
 * reads which drawable a tile currently displays. Time passes only when idle advances the main
 * looper, which makes the clock and turn-back delays exact.
 */
package com.galtevio.memorykids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Intent;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class GamePlayTest extends AppTestCase {

	/** Opens the game as the menu's difficulty button does. */
	private static GamePlayActivity play(ActivityController<MainMenuActivity> menu, int button) throws Exception {
		return open(menu, button).get();
	}

	@SuppressWarnings("unchecked")
	private static ActivityController<GamePlayActivity> open(ActivityController<MainMenuActivity> menu, int button) throws Exception {
		menu.get().findViewById(button).performClick();
		// Runs what the click posted on the main looper before the single, no-wait check for the
		// started intent.
		idle(1000);
		Intent game = nextStartedActivity(0);
		return (ActivityController<GamePlayActivity>) start(game);
	}

	private static GridLayout board(GamePlayActivity game) {
		return (GridLayout) game.findViewById(R.id.memoryBoard);
	}

	private static ImageView tile(GamePlayActivity game, int index) {
		return (ImageView) board(game).getChildAt(index);
	}

	private static int shown(ImageView tile) {
		return shadowOf(tile.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Every animal appears exactly twice, so a tile with no matching tag fails the test.
	 */
	private static int twinOf(GamePlayActivity game, int index) {
		for (int i = 0; i < board(game).getChildCount(); i++) {
			if (i != index && tile(game, i).getTag().equals(tile(game, index).getTag())) return i;
		}
		throw new AssertionError("no twin for tile " + index);
	}

	private static int otherThan(GamePlayActivity game, int index) {
		// Returns 1, or 2 when 1 is the twin of index, so the result is never that tile's twin.
		// For example, if tile 0's twin is 1, this gives 2.
		return twinOf(game, index) == 1 ? 2 : 1;
	}

	private static String text(GamePlayActivity game, int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	private static void findAllPairs(GamePlayActivity game) {
		for (int i = 0; i < board(game).getChildCount(); i++) {
			// Selected tiles are already matched, so each unmatched tile is opened together with
			// its twin, one move per pair; on easy that is 6 moves.
			if (!tile(game, i).isSelected()) {
				tile(game, i).performClick();
				tile(game, twinOf(game, i)).performClick();
			}
		}
	}

	@Test
	public void eachDifficultyDealsItsBoardOfPairsFaceDown() throws Exception {
		ActivityController<MainMenuActivity> menu = openMenu();
		// Each row lists the button, the expected number of columns and the expected number of
		// tiles.
		int[][] boards = { { R.id.easyBtn, 3, 12 }, { R.id.mediumBtn, 4, 16 }, { R.id.hardBtn, 4, 20 } };
		for (int[] expected : boards) {
			GamePlayActivity game = play(menu, expected[0]);
			GridLayout board = board(game);
			assertEquals(expected[1], board.getColumnCount());
			assertEquals(expected[2], board.getChildCount());
			Map<Object, Integer> counts = new HashMap<Object, Integer>();
			for (int i = 0; i < board.getChildCount(); i++) {
				assertEquals(R.drawable.tileback_question, shown(tile(game, i)));
				counts.merge(tile(game, i).getTag(), 1, Integer::sum);
			}
			// Half as many distinct tags as tiles, each appearing twice, means every animal forms
			// exactly one pair.
			assertEquals(expected[2] / 2, counts.size());
			for (int count : counts.values()) assertEquals(2, count);
			// Pausing and resuming the menu, then idling, brings its buttons back before the next
			// tap.
			menu.pause().resume();
			idle(1500);
		}
	}

	@Test
	public void mismatchedPairTurnsBackAndCountsAMoveWhileOtherTapsDoNothing() throws Exception {
		GamePlayActivity game = play(openMenu(), R.id.hardBtn);
		int other = otherThan(game, 0);
		// Tile 3 is tapped while the mismatched pair is still up and must stay face down.
		int third = 3;

		tile(game, 0).performClick();
		assertEquals(tile(game, 0).getTag(), shown(tile(game, 0)));
		// Tapping a face-up tile again changes nothing and counts no move.
		tile(game, 0).performClick();
		assertEquals("Moves: 0", text(game, R.id.movesTxt));

		tile(game, other).performClick();
		assertEquals("Moves: 1", text(game, R.id.movesTxt));
		tile(game, third).performClick();
		assertEquals(R.drawable.tileback_question, shown(tile(game, third)));

		// Just longer than the one-second turn-back delay.
		idle(1100);
		assertEquals(R.drawable.tileback_question, shown(tile(game, 0)));
		assertEquals(R.drawable.tileback_question, shown(tile(game, other)));
		assertEquals("Moves: 1", text(game, R.id.movesTxt));
	}

	@Test
	public void matchedPairStaysUp() throws Exception {
		GamePlayActivity game = play(openMenu(), R.id.easyBtn);
		int twin = twinOf(game, 0);
		tile(game, 0).performClick();
		tile(game, twin).performClick();
		// Long enough for any turn-back to have run, so tiles that are still up show the match was
		// kept.
		idle(2000);
		assertEquals(tile(game, 0).getTag(), shown(tile(game, 0)));
		assertEquals(tile(game, twin).getTag(), shown(tile(game, twin)));
		assertEquals("Moves: 1", text(game, R.id.movesTxt));

		tile(game, otherThan(game, 0)).performClick();
		assertEquals(tile(game, otherThan(game, 0)).getTag(), shown(tile(game, otherThan(game, 0))));
	}

	@Test
	public void lastPairStopsTheTimeAndShowsTheCompletedDialogWhoseReplayDealsAgain() throws Exception {
		GamePlayActivity game = play(openMenu(), R.id.easyBtn);
		idle(3000);
		assertEquals("Time: 00:03", text(game, R.id.timeTxt));
		tile(game, 0).performClick();
		// One mismatched move comes first, so the final count is 1 plus 6 pairs, which is 7 moves.
		tile(game, otherThan(game, 0)).performClick();
		idle(1100);
		findAllPairs(game);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Moves: 7", ((TextView) dialog.findViewById(R.id.completedMovesTxt)).getText().toString());
		// The clock reads 00:04: three ticks came from the first idle and one more during the
		// 1.1-second wait. The next 3-second idle leaves it unchanged because gameCompleted
		// removed the tick.
		assertEquals("Time: 00:04", ((TextView) dialog.findViewById(R.id.completedTimeTxt)).getText().toString());
		idle(3000);
		assertEquals("Time: 00:04", text(game, R.id.timeTxt));

		Object[] before = new Object[12];
		for (int i = 0; i < 12; i++) before[i] = tile(game, i).getTag();
		dialog.findViewById(R.id.completedReplayBtn).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("Moves: 0", text(game, R.id.movesTxt));
		assertEquals("Time: 00:00", text(game, R.id.timeTxt));
		Object[] after = new Object[12];
		for (int i = 0; i < 12; i++) {
			after[i] = tile(game, i).getTag();
			assertEquals(R.drawable.tileback_question, shown(tile(game, i)));
		}
		// Comparing the tag order before and after replay shows that a new deal took place.
		assertFalse(java.util.Arrays.equals(before, after));
		idle(1000);
		// After replay the clock starts again from zero and ticks once a second.
		assertEquals("Time: 00:01", text(game, R.id.timeTxt));
	}

	@Test
	public void mainMenuAndBackButtonsReturnToAMenuWhoseButtonsWorkAgain() throws Exception {
		ActivityController<MainMenuActivity> menu = openMenu();
		ActivityController<GamePlayActivity> first = open(menu, R.id.easyBtn);
		GamePlayActivity game = first.get();
		game.findViewById(R.id.back_game_play_button).performClick();
		assertTrue(game.isFinishing());
		// Drives the finished activity through destroy so the releases in onDestroy can be
		// checked.
		first.pause().stop().destroy();
		assertReleased(game, "openFlipSound", "matchedSound", "gameOverSound");

		menu.pause().resume();
		idle(1500);
		game = play(menu, R.id.mediumBtn);
		findAllPairs(game);
		ShadowDialog.getLatestDialog().findViewById(R.id.backToMainMenuBtn).performClick();
		assertTrue(game.isFinishing());
		// Leaving the finished game keeps the menu alive to start another game.
		assertFalse(menu.get().isFinishing());

		menu.pause().resume();
		idle(1500);
		assertEquals(GamePlayActivity.class.getName(), play(menu, R.id.hardBtn).getComponentName().getClassName());
	}

	@Test
	public void finishedBoardsAreCountedAndEveryThirdShowsTheInterstitial() throws Exception {
		GamePlayActivity game = play(openMenu(), R.id.easyBtn);
		// Expects countShowAds at 0 after openMenu: boards 1 and 2 leave it at 1 and 2, and board
		// 3 shows the interstitial and resets it to 0.
		for (int board = 1; board <= 3; board++) {
			findAllPairs(game);
			assertEquals(board % 3, MainMenuActivity.countShowAds);
			ShadowDialog.getLatestDialog().findViewById(R.id.completedReplayBtn).performClick();
		}
	}
}
