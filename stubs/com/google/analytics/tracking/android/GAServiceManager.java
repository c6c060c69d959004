// Stand-in for the Google Analytics v3 dispatch service: nothing is queued, so nothing is dispatched.
package com.google.analytics.tracking.android;

public class GAServiceManager {

	private static GAServiceManager sInstance;

	private int mDispatchPeriod;

	private GAServiceManager() {
	}

	public static synchronized GAServiceManager getInstance() {
		if (sInstance == null) {
			sInstance = new GAServiceManager();
		}
		return sInstance;
	}

	public void setLocalDispatchPeriod(int seconds) {
		mDispatchPeriod = seconds;
	}
}
