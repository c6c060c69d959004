// Stand-in for the Google Analytics v3 entry point: hands out trackers that send nothing.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics sInstance;

	private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();
	private final Logger mLogger = new Logger();
	private boolean mDryRun;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public synchronized Tracker getTracker(String trackingId) {
		Tracker tracker = mTrackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker(trackingId);
			mTrackers.put(trackingId, tracker);
		}
		return tracker;
	}

	/**
	 * Only stored: in the library, dry run keeps hits from being sent, while trackers in this stub
	 * never send anything.
	 */
	public void setDryRun(boolean dryRun) {
		mDryRun = dryRun;
	}

	public boolean isDryRunEnabled() {
		return mDryRun;
	}

	public Logger getLogger() {
		return mLogger;
	}
}
