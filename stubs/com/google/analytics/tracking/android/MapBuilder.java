// Stand-in for the Google Analytics v3 hit builder: collects hit parameters into a map.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> mMap = new HashMap<String, String>();

	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder().set("&t", "event");
		builder.set("&ec", category);
		builder.set("&ea", action);
		builder.set("&el", label);
		builder.set("&ev", value == null ? null : Long.toString(value));
		return builder;
	}

	public MapBuilder set(String key, String value) {
		// A null value is skipped here, unlike Google Analytics v3, which stores the key with
		// null.
		if (value != null) {
			mMap.put(key, value);
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mMap);
	}
}
