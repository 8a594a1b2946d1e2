// Stand-in for the Facebook Android SDK 3.x (sign-in and sharing are a service, not rebuilt).
package com.facebook.internal;

import android.content.Context;

public class Utility {
	public static String getMetadataApplicationId(Context context) {
		return null;
	}
}
