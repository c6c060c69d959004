// Stand-in for the Google Analytics v3 tracker: keeps the fields it is set and sends no hit anywhere.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private final Map<String, String> mFields = new HashMap<String, String>();

	Tracker(String trackingId) {
		mFields.put("&tid", trackingId);
	}

	public void set(String key, String value) {
		mFields.put(key, value);
	}

	public String get(String key) {
		return mFields.get(key);
	}

	public void send(Map<String, String> params) {
		// analytics is not sent from this build
	}
}
