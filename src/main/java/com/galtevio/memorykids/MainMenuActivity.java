/*
 * Runs the game's main menu screen. On creation it keeps the window fullscreen, shows the start
 * interstitial once if the splash screen flagged it, loads the next interstitial, reports a screen
 * view and wires the buttons. Each resume slides the background down and then slides in the three
 * difficulty buttons. Picking a difficulty stores its level in the shared bundle, flickers the
 * tapped button and fades the other two. When the first fade ends, GamePlayActivity starts with
 * that bundle attached. The back key and the exit button both open the same quit dialog.
 */
package com.galtevio.memorykids;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtevio.memorykids.AllServices.MoreGameView;
import com.galtevio.memorykids.Analytics.TrackerName;

public class MainMenuActivity extends Activity {

	private View background;
	private View easyModeButton;
	private View mediumModeButton;
	private View hardModeButton;
	private View rateButton;
	private View moreGameButton;
	private View shareButton;
	private View exitButton;
	private AudioManager audio;

	private MediaPlayer buttonClickSound;
	private Animation buttonFlickerAnimation;
	private Animation fadeOutAnimation1;
	private Animation fadeOutAnimation2;
	private Animation slideDownAnimation;

	/**
	 * Static, so it is shared by every instance; this class only writes it, resetting it to 0 when
	 * the start interstitial is shown.
	 */
	public static int countShowAds = 0;

	/**
	 * Carries "difficultyLevel" to the game; each difficulty listener overwrites that key, and
	 * StartActivityAfterAnimation attaches the bundle to the intent.
	 */
	Bundle bundle = new Bundle();
	/**
	 * True from onCreate until onResume, and again right after a difficulty is picked, so
	 * difficulty taps in those windows start nothing; the click sound and analytics event still
	 * fire.
	 */
	private boolean isPaused;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		setContentView(R.layout.mainmenu);


		View decorView = getWindow().getDecorView();
		decorView.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// A clear fullscreen bit means the system bars came back, so they are hidden again
				// at once.
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) AllServices.HideSystemBar(MainMenuActivity.this);
			}
		});

		isPaused = true;
		// The splash screen sets checkAd just before opening this screen; clearing it here means
		// the start ad shows once per splash launch, not again when this activity is recreated.
		if (SplashScreenActivity.checkAd) {
			// Show Interstitial Ad
			AllServices.DisplayStartInterstitialAd(getBaseContext());
			SplashScreenActivity.checkAd = false;
			MainMenuActivity.countShowAds = 0;
		}

		// Load Interstitial Ad
		AllServices.LoadInterstitialAd(getBaseContext());

		// Any failure in tracker setup is shown as a toast instead of aborting onCreate, so the
		// buttons below are still wired.
		try {
			Analytics application = (Analytics) getApplication();
			Tracker  t = application.getTracker(TrackerName.APP_TRACKER); // Get
																			// tracker.
			t.setScreenName("Main Menu Screen");

			// Send a screen view.
			t.send(new HitBuilders.AppViewBuilder().build());
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Error " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}

		easyModeButton = findViewById(R.id.easyBtn);
		mediumModeButton = findViewById(R.id.mediumBtn);
		hardModeButton = findViewById(R.id.hardBtn);
		background = findViewById(R.id.mainMenuBackground);

		rateButton = findViewById(R.id.rateBtn);
		moreGameButton = findViewById(R.id.moreGameBtn);
		shareButton = findViewById(R.id.shareBtn);
		exitButton = findViewById(R.id.exitBtn);

		// The difficulty buttons stay hidden until the background's slide-down ends in onResume.
		easyModeButton.setVisibility(View.INVISIBLE);
		mediumModeButton.setVisibility(View.INVISIBLE);
		hardModeButton.setVisibility(View.INVISIBLE);


		if (easyModeButton != null)
			easyModeButton.setOnClickListener(easyModeListener);
		if (mediumModeButton != null)
			mediumModeButton.setOnClickListener(mediumModeListener);
		if (hardModeButton != null)
			hardModeButton.setOnClickListener(hardModeListener);
		if (rateButton != null)
			rateButton.setOnClickListener(rateListener);
		if (moreGameButton != null)
			moreGameButton.setOnClickListener(moreGameListener);
		if (shareButton != null)
			shareButton.setOnClickListener(shareListener);
		if (exitButton != null)
			exitButton.setOnClickListener(exitListener);

		// There are two separate fade-out instances, and only fadeOutAnimation1 ever gets a
		// listener, so the game is started once, by the first faded button.
		buttonFlickerAnimation = AnimationUtils.loadAnimation(this, R.anim.button_flicker);
		fadeOutAnimation1 = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		fadeOutAnimation2 = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_animate);

		// One player is created per instance and released in onDestroy.
		buttonClickSound = MediaPlayer.create(getApplicationContext(), R.raw.button_click);

	}

	@Override
	protected void onPause() {
		super.onPause();
		isPaused = true;
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
		if (hasFocus) AllServices.HideSystemBar(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reopens difficulty taps, including when returning from a game, because a pick left
		// isPaused true.
		isPaused = false;

		// Clearing the old animation lets the slide-down replay from its start on every resume.
		background.clearAnimation();
		background.invalidate();

		AppEventsLogger.activateApp(this);

		if (background != null) {
			background.startAnimation(slideDownAnimation);
			slideDownAnimation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
					easyModeButton.setVisibility(View.INVISIBLE);
					mediumModeButton.setVisibility(View.INVISIBLE);
					hardModeButton.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (easyModeButton != null) {
						easyModeButton.setVisibility(View.VISIBLE);
						easyModeButton.clearAnimation();

						// Each button gets a freshly loaded Animation so that it can carry its own
						// start offset.
						Animation b1 = AnimationUtils.loadAnimation(getBaseContext(), R.anim.button_slide);
						easyModeButton.startAnimation(b1);
					}
					if (mediumModeButton != null) {
						mediumModeButton.setVisibility(View.VISIBLE);
						mediumModeButton.clearAnimation();

						Animation b = AnimationUtils.loadAnimation(getBaseContext(), R.anim.button_slide);
						// Easy starts sliding at once, while medium and hard both wait 200 ms and
						// then move together.
						b.setStartOffset(200);
						mediumModeButton.startAnimation(b);
					}
					if (hardModeButton != null) {
						hardModeButton.setVisibility(View.VISIBLE);
						hardModeButton.clearAnimation();

						Animation c = AnimationUtils.loadAnimation(getBaseContext(), R.anim.button_slide);
						c.setStartOffset(200);
						hardModeButton.startAnimation(c);
					}
				}
			});
		}

		AppEventsLogger.activateApp(getBaseContext(), "YOUR_FACEBOOK_APP_ID");
	}

	/**
	 * Picks level 0 and fades the medium and hard buttons.
	 */
	private OnClickListener easyModeListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			buttonClickSound.start();

			Intent intent = null;

			if (!isPaused) { // Avoid double click
				intent = new Intent(getBaseContext(), GamePlayActivity.class);
				bundle.putInt("difficultyLevel", 0);
				arg0.startAnimation(buttonFlickerAnimation);
				// Replaces any earlier listener on the shared fade, so only the newest intent is
				// started when the fade ends.
				fadeOutAnimation1.setAnimationListener(new StartActivityAfterAnimation(intent));
				mediumModeButton.startAnimation(fadeOutAnimation1);
				hardModeButton.startAnimation(fadeOutAnimation2);
				// Blocks further picks until the next onResume.
				isPaused = true;
			}

			// Monitor button click times.
			Analytics application = (Analytics) getApplication();
			// The event is sent on every tap, including taps that the isPaused check ignored.
			Tracker  myTracker = application.getTracker(
					TrackerName.APP_TRACKER);
			myTracker.send(new HitBuilders.EventBuilder()
					.setCategory("Game Mode")
					.setAction("Easy Mode")
					.build());
		}
	};
	/**
	 * Same flow as easy mode, with level 1, fading the easy and hard buttons.
	 */
	private OnClickListener mediumModeListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			buttonClickSound.start();

			Intent intent = null;

			if (!isPaused) {
				intent = new Intent(getBaseContext(), GamePlayActivity.class);
				bundle.putInt("difficultyLevel", 1);
				arg0.startAnimation(buttonFlickerAnimation);
				fadeOutAnimation1.setAnimationListener(new StartActivityAfterAnimation(intent));
				easyModeButton.startAnimation(fadeOutAnimation1);
				hardModeButton.startAnimation(fadeOutAnimation2);
				isPaused = true;
			}

			// Monitor button click times.
			Analytics application = (Analytics) getApplication();
			Tracker  myTracker = application.getTracker(
					TrackerName.APP_TRACKER);
			myTracker.send(new HitBuilders.EventBuilder()
					.setCategory("Game Mode")
					.setAction("Medium Mode")
					.build());
		}
	};
	/**
	 * Same flow as easy mode, with level 2, fading the easy and medium buttons.
	 */
	private OnClickListener hardModeListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			buttonClickSound.start();

			Intent intent = null;

			if (!isPaused) {
				intent = new Intent(getBaseContext(), GamePlayActivity.class);
				bundle.putInt("difficultyLevel", 2);
				arg0.startAnimation(buttonFlickerAnimation);
				fadeOutAnimation1.setAnimationListener(new StartActivityAfterAnimation(intent));
				easyModeButton.startAnimation(fadeOutAnimation1);
				mediumModeButton.startAnimation(fadeOutAnimation2);
				isPaused = true;
			}

			// Monitor button click times.
			Analytics application = (Analytics) getApplication();
			Tracker  myTracker = application.getTracker(
					TrackerName.APP_TRACKER);
			myTracker.send(new HitBuilders.EventBuilder()
					.setCategory("Game Mode")
					.setAction("Hard Mode")
					.build());
		}
	};

	
	/**
	 * There is no isPaused guard here, so each tap plays the animation and calls RateApp again.
	 */
	private OnClickListener rateListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			buttonClickSound.start();

			Animation anim = AnimationUtils.loadAnimation(MainMenuActivity.this,
					R.anim.fset);
			rateButton.startAnimation(anim);

			AllServices.RateApp(getBaseContext());
			
			// Monitor button click times.
			Analytics application = (Analytics) getApplication();
			Tracker  myTracker = application.getTracker(
					TrackerName.APP_TRACKER);
			myTracker.send(new HitBuilders.EventBuilder()
					.setCategory("Function Button")
					.setAction("Rate Button")
					.build());
		}
	};
	private OnClickListener moreGameListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			buttonClickSound.start();

			Animation anim = AnimationUtils.loadAnimation(MainMenuActivity.this,
					R.anim.fset);
			moreGameButton.startAnimation(anim);

			AllServices.MoreGameInStore(getBaseContext());
			
			// Monitor button click times.
			Analytics application = (Analytics) getApplication();
			Tracker  myTracker = application.getTracker(
					TrackerName.APP_TRACKER);
			myTracker.send(new HitBuilders.EventBuilder()
					.setCategory("Function Button")
					.setAction("More Game Button")
					.build());
		}
	};
	private OnClickListener shareListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			buttonClickSound.start();

			Animation anim = AnimationUtils.loadAnimation(MainMenuActivity.this,
					R.anim.fset);
			shareButton.startAnimation(anim);

			AllServices.ShareApp(getBaseContext());

			// Monitor button click times.
			Analytics application = (Analytics) getApplication();
			Tracker  myTracker = application.getTracker(
					TrackerName.APP_TRACKER);
			myTracker.send(new HitBuilders.EventBuilder()
					.setCategory("Function Button")
					.setAction("Share Button")
					.build());
		}
	};
	/**
	 * Opens the same quit dialog as the back key.
	 */
	private OnClickListener exitListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			buttonClickSound.start();

			Animation anim = AnimationUtils.loadAnimation(MainMenuActivity.this,
					R.anim.fset);
			exitButton.startAnimation(anim);

			exitFunction();

			
		}
	};

	/**
	 * Returning true for back and both volume keys stops the system from handling them too; volume
	 * keys step the music stream and show the volume UI, while any other key returns false for
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isSet = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitFunction();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		} else {
			isSet = false;
		}
		return isSet;
	}

	/**
	 * Builds a new dialog on every call, so repeated back presses can stack dialogs. Quit finishes
	 * this activity, Cancel dismisses the dialog, and Rate App opens rating while the dialog
	 * closes by AlertDialog's default behaviour.
	 */
	private void exitFunction() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		MoreGameView moreGameView = new MoreGameView(getBaseContext());

		alert.setView(moreGameView);

		alert.setPositiveButton("Quit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				finish();

				System.gc();
			}
		});

		alert.setNeutralButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		alert.setNegativeButton("Rate App",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AllServices.RateApp(getBaseContext());
					}
				});

		alert.show();
	}

	// The definition for our Listener
	protected class StartActivityAfterAnimation implements AnimationListener {
		/**
		 * Holds the intent built by the difficulty listener that set this listener.
		 */
		private Intent intent;

		StartActivityAfterAnimation(Intent intent) {
			this.intent = intent;
		}

		/**
		 * This activity is not finished here, so returning from the game brings it back through
		 * onResume and replays the intro.
		 */
		public void onAnimationEnd(Animation animation) {

			startActivity(intent);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		/**
		 * Attaching at animation start rather than when the listener is built still sends the
		 * level stored by the same click, because the listener is set in that click before the
		 * fade is started.
		 */
		public void onAnimationStart(Animation animation) {
			intent.putExtra("GameMode", bundle);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onStart() {
		super.onStart();
		// Reports activity start and stop to Google Analytics for activity tracking.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each instance creates its own click sound in onCreate, so it releases it here.
		buttonClickSound.release();
	}
}
