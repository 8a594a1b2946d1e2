// Stand-in for Google Play services' LocationClient. Location is a device, so it hands on to
// android.location.LocationManager: last location, updates to a PendingIntent, geofences as
// proximity alerts, the transition read back from the alert's intent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.List;

public class LocationClient implements GooglePlayServicesClient {

	public interface OnAddGeofencesResultListener {
		void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
	}

	private final LocationManager manager;
	private final ConnectionCallbacks callbacks;
	private boolean connected;

	/**
	 * The failure listener is ignored, so a failed connection is never reported here.
	 */
	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	public void connect() {
		if (!connected) {
			connected = true;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					callbacks.onConnected(null);
				}
			});
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public void disconnect() {
		connected = false;
	}

	public Location getLastLocation() {
		Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	public void requestLocationUpdates(LocationRequest request, PendingIntent intent) {
		// Priority and fastest interval are not passed on, and updates come only from the GPS
		// provider.
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, intent);
	}

	public void removeLocationUpdates(PendingIntent intent) {
		manager.removeUpdates(intent);
	}

	/**
	 * Reports status 0 at once, unlike Play services, which answers later; fences not made by
	 * Geofence.Builder fail the cast.
	 */
	public void addGeofences(List<Geofence> geofences, PendingIntent intent, OnAddGeofencesResultListener listener) {
		String[] ids = new String[geofences.size()];
		for (int i = 0; i < ids.length; i++) {
			Geofence.Builder fence = (Geofence.Builder) geofences.get(i);
			manager.addProximityAlert(fence.latitude, fence.longitude, fence.radius, fence.expiration, intent);
			ids[i] = fence.requestId;
		}
		listener.onAddGeofencesResult(0, ids);
	}

	public static int getGeofenceTransition(Intent intent) {
		if (!intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING))
			return -1;
		return intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false) ? Geofence.GEOFENCE_TRANSITION_ENTER
				: Geofence.GEOFENCE_TRANSITION_EXIT;
	}
}
