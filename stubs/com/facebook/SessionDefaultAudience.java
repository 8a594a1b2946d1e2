// Stand-in for the Facebook Android SDK 3.x (sign-in and sharing are a service, not rebuilt).
package com.facebook;

public enum SessionDefaultAudience {
	FRIENDS
}
