// Stand-in for Google Play services' Geofence: a circle that the stand-in LocationClient turns into a proximity alert.
package com.google.android.gms.location;

public interface Geofence {
	int GEOFENCE_TRANSITION_ENTER = 1;
	int GEOFENCE_TRANSITION_EXIT = 2;
	int GEOFENCE_TRANSITION_DWELL = 4;
	long NEVER_EXPIRE = -1;

	String getRequestId();

	class Builder implements Geofence {
		String requestId;
		double latitude, longitude;
		float radius;
		long expiration = NEVER_EXPIRE;

		public String getRequestId() {
			return requestId;
		}

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			return this;
		}

		public Builder setExpirationDuration(long millis) {
			expiration = millis;
			return this;
		}

		/**
		 * Transition types, loitering delay and responsiveness are dropped, so each fence alerts
		 * on both entry and exit.
		 */
		public Builder setTransitionTypes(int types) {
			return this;
		}

		public Builder setLoiteringDelay(int millis) {
			return this;
		}

		public Builder setNotificationResponsiveness(int millis) {
			return this;
		}

		/**
		 * Returns the builder itself without checks, unlike Play services, which throws when
		 * request id, region or transitions are unset.
		 */
		public Geofence build() {
			return this;
		}
	}
}
