// Stand-in for Google Analytics v2's Tracker (an analytics service, not rebuilt): it logs what it is sent.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	public void sendView(String screen) {
		Log.d("Tracker", "view " + screen);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.d("Tracker", "event " + category + " " + action + " " + label);
	}

	public void sendException(String description, boolean fatal) {
		Log.d("Tracker", "exception " + description);
	}
}
