// Stand-in for Google Analytics v2's GoogleAnalytics (an analytics service, not rebuilt).
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();
	private Tracker defaultTracker;

	public static GoogleAnalytics getInstance(Context context) {
		return INSTANCE;
	}

	public Tracker getDefaultTracker() {
		return defaultTracker;
	}

	public Tracker getTracker(String trackingId) {
		if (defaultTracker == null)
			defaultTracker = new Tracker();
		return defaultTracker;
	}
}
