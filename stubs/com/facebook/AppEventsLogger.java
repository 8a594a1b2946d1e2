// Stand-in for the Facebook Android SDK 3.x (sign-in and sharing are a service, not rebuilt): app events are not sent.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
	public static void activateApp(Context context) {
	}
}
