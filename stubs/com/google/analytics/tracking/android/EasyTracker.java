// Stand-in for Google Analytics v2's EasyTracker (an analytics service, not rebuilt).
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker extends Tracker {
	private static final EasyTracker INSTANCE = new EasyTracker();

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public static EasyTracker getTracker() {
		return INSTANCE;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
