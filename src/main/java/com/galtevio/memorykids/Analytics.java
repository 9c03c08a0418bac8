/*
 * The application object keeps one tracker per TrackerName for the life of the process, and
 * screens reach it by casting getApplication.
 */
package com.galtevio.memorykids;

import java.util.HashMap;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: hands out the Google Analytics trackers that the screens send their screen
 * views and button events to.
 */
public class Analytics extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Makes each tracker once, from the settings in res/xml/app_tracker.xml, and keeps it.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		// The whole check-then-put is synchronized, so concurrent first calls still create only
		// one tracker and every caller gets that same instance.
		if (!trackers.containsKey(trackerId)) {
			trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker));
		}
		return trackers.get(trackerId);
	}
}
