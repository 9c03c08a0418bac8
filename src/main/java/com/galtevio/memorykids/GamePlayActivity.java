/*
 * Runs one memory board per activity. onCreate reads the difficulty, sizes the grid and deals.
 * From then on all state lives in fields that change only through tile taps and through two
 * Runnables posted on one main-thread Handler. A tap turns a tile face up. The second tap of a
 * pair counts a move and either keeps both tiles up or schedules turnBackPair one second later,
 * blocking all taps until then. Finding the last pair stops the clock and opens a dialog whose
 * replay button deals again on the same activity, which is why dealBoard resets every counter.
 */
package com.galtevio.memorykids;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * The memory game. The bundle extra "GameMode" holds "difficultyLevel" (0 easy, 1 medium, 2 hard),
 * which sets the size of the board. Each tile is tagged with its animal; a face-up tile is
 * selected.
 */
public class GamePlayActivity extends Activity {

	/**
	 * Twenty animals; dealBoard draws as many distinct ones as the board has pairs, at most 10 on
	 * the hard board.
	 */
	private static final int[] ANIMALS = { R.drawable.animals_0, R.drawable.animals_1,
			R.drawable.animals_2, R.drawable.animals_3, R.drawable.animals_4, R.drawable.animals_5,
			R.drawable.animals_6, R.drawable.animals_7, R.drawable.animals_8, R.drawable.animals_9,
			R.drawable.animals_10, R.drawable.animals_11, R.drawable.animals_12,
			R.drawable.animals_13, R.drawable.animals_14, R.drawable.animals_15,
			R.drawable.animals_16, R.drawable.animals_17, R.drawable.animals_18,
			R.drawable.animals_19 };
	// Columns and rows of the board for each difficulty level.
	private static final int[][] BOARD_SIZES = { { 3, 4 }, { 4, 4 }, { 4, 5 } };

	private GridLayout memoryBoard;
	private TextView timeTxt;
	private TextView movesTxt;

	private MediaPlayer openFlipSound;
	private MediaPlayer matchedSound;
	private MediaPlayer gameOverSound;

	/**
	 * The one Handler carries both the clock tick and the turn-back, so onDestroy cancels both
	 * with a single call.
	 */
	private final Handler handler = new Handler();
	private int pairs;
	private int pairsFound;
	private int moves;
	private int seconds;
	// The first tile turned up, and the second one while an unmatched pair waits to turn back.
	private ImageView firstTile;
	/**
	 * Non-null exactly while turnBackPair is pending, and the tap listener ignores every tap
	 * during that time.
	 */
	private ImageView secondTile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.core);

		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// The bars came back because the FULLSCREEN flag was cleared, so they are hidden
				// again at once.
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) AllServices.HideSystemBar(GamePlayActivity.this);
			}
		});

		memoryBoard = findViewById(R.id.memoryBoard);
		timeTxt = findViewById(R.id.timeTxt);
		movesTxt = findViewById(R.id.movesTxt);

		// The level indexes BOARD_SIZES directly, so it must be 0, 1 or 2, and the GameMode bundle
		// must be present.
		int[] size = BOARD_SIZES[getIntent().getBundleExtra("GameMode").getInt("difficultyLevel")];
		memoryBoard.setColumnCount(size[0]);
		// Every size has an even cell count, so halving it is exact: easy 3×4 gives 6 pairs,
		// medium 4×4 gives 8, hard 4×5 gives 10.
		pairs = size[0] * size[1] / 2;

		findViewById(R.id.back_game_play_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		AdView adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(AllServices.BANNER_AD_ID);
		((ViewGroup) findViewById(R.id.adView)).addView(adView);
		adView.loadAd(new AdRequest.Builder().build());

		openFlipSound = MediaPlayer.create(getApplicationContext(), R.raw.open_flip);
		matchedSound = MediaPlayer.create(getApplicationContext(), R.raw.matched);
		gameOverSound = MediaPlayer.create(getApplicationContext(), R.raw.game_over1);

		dealBoard();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) AllServices.HideSystemBar(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		openFlipSound.release();
		matchedSound.release();
		gameOverSound.release();
	}

	/**
	 * Deals a new shuffled board of animals drawn at random, face down, with time and moves at
	 * zero.
	 */
	private void dealBoard() {
		// Easy example: shuffle the 20 animals, take the first 6, append the same 6 to get 12
		// cards, then shuffle the 12 so that twins land apart.
		List<Integer> animals = new ArrayList<Integer>();
		for (int animal : ANIMALS) {
			animals.add(animal);
		}
		Collections.shuffle(animals);
		List<Integer> deck = new ArrayList<Integer>(animals.subList(0, pairs));
		deck.addAll(animals.subList(0, pairs));
		Collections.shuffle(deck);

		memoryBoard.removeAllViews();
		for (int animal : deck) {
			ImageView tile = new ImageView(this);
			tile.setTag(animal);
			tile.setImageResource(R.drawable.tileback_question);
			tile.setOnClickListener(tileListener);
			memoryBoard.addView(tile, new GridLayout.LayoutParams(
					GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f)));
		}

		pairsFound = 0;
		moves = 0;
		seconds = 0;
		movesTxt.setText("Moves: 0");
		timeTxt.setText("Time: 00:00");
		// Removing the tick first keeps a single tick chain even if one is still queued when
		// replay deals.
		handler.removeCallbacks(timeCounter);
		handler.postDelayed(timeCounter, 1000);
	}

	private final Runnable timeCounter = new Runnable() {
		@Override
		public void run() {
			seconds++;
			// Example: 125 seconds shows Time: 02:05. Each tick re-posts itself until
			// removeCallbacks stops the chain.
			timeTxt.setText(String.format("Time: %02d:%02d", seconds / 60, seconds % 60));
			handler.postDelayed(this, 1000);
		}
	};

	private final Runnable turnBackPair = new Runnable() {
		@Override
		public void run() {
			// Both tiles go face down and are deselected so they can be tapped again, and clearing
			// secondTile lets taps through again.
			for (ImageView tile : new ImageView[] { firstTile, secondTile }) {
				tile.setSelected(false);
				tile.setImageResource(R.drawable.tileback_question);
			}
			firstTile = null;
			secondTile = null;
		}
	};

	private final OnClickListener tileListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A tile that is up, or any tile while an unmatched pair is up, does nothing.
			if (v.isSelected() || secondTile != null) return;

			ImageView tile = (ImageView) v;
			tile.setSelected(true);
			tile.setImageResource((Integer) tile.getTag());
			openFlipSound.start();

			if (firstTile == null) {
				firstTile = tile;
				return;
			}

			// A move counts each pair attempt, matched or not.
			moves++;
			movesTxt.setText("Moves: " + moves);
			if (firstTile.getTag().equals(tile.getTag())) {
				matchedSound.start();
				// Matched tiles stay selected, so the check at the top ignores any later taps on
				// them for the rest of the board.
				firstTile = null;
				if (++pairsFound == pairs) gameCompleted();
			} else {
				secondTile = tile;
				// The one-second delay lets the player see the second animal before both tiles
				// turn back.
				handler.postDelayed(turnBackPair, 1000);
			}
		}
	};

	/**
	 * Stops the time and shows the completed dialog. Every third finished board shows the
	 * interstitial.
	 */
	private void gameCompleted() {
		handler.removeCallbacks(timeCounter);
		gameOverSound.start();

		// countShowAds is a static shared with the menu. For example, a count of 2 becomes 3 here,
		// the ad is offered, and the count goes back to 0 whether or not the ad was ready.
		MainMenuActivity.countShowAds++;
		if (MainMenuActivity.countShowAds >= 3) {
			AllServices.DisplayInterstitialAd(getBaseContext());
			MainMenuActivity.countShowAds = 0;
		}

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.completed_dialog);
		// Not cancelable, so replay and back to the menu are the only ways out.
		dialog.setCancelable(false);
		((TextView) dialog.findViewById(R.id.completedTimeTxt)).setText(timeTxt.getText());
		((TextView) dialog.findViewById(R.id.completedMovesTxt)).setText(movesTxt.getText());
		dialog.findViewById(R.id.completedReplayBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Reuses this activity; dealBoard resets moves, time and pairs found, then
				// restarts the clock.
				dealBoard();
			}
		});
		dialog.findViewById(R.id.backToMainMenuBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}
}
