// Stand-in for the Facebook Android SDK 3.x (sign-in and sharing are a service, not rebuilt).
package com.facebook;

public enum SessionState {
	CREATED, OPENED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
