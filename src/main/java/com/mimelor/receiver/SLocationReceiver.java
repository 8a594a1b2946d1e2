/*
 * Handles location broadcasts by replacing location monitoring with geofences. onReceive takes the
 * fix from the intent, keeps the broadcast alive with goAsync and connects a Play services
 * LocationClient. onConnected then stops monitoring and adds two geofences. One surrounds the
 * nearest mall and routes to SLocationGeofenceTransitionReceiver with the mall id, and the other
 * is centred on the user and routes to SUserGeofenceTransitionReceiver. Both connection callbacks
 * finish the pending result, so one of them must follow each onReceive.
 */
package com.mimelor.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.mimelor.SClientManager;
import com.mimelor.internal.Utility;
import com.mimelor.model.SGeoLocation;
import com.mimelor.model.SLocation;

import java.util.ArrayList;
import java.util.List;

public class SLocationReceiver extends BroadcastReceiver implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener, LocationClient.OnAddGeofencesResultListener {

    /**
     * Extra key for the mall id, written into the mall geofence intent and read by
     * SLocationGeofenceTransitionReceiver.
     */
    public static final String LOCATION_ID_KEY = "SLocationManager.LOCATION_ID_KEY";
    private static final String TAG = "SLocationReceiver";
    /**
     * Fallback radius in metres for the user geofence, used when the nearest location has no
     * positive region radius.
     */
    public static final Float USER_GEOFENCE_RADIUS = 700f;

    /**
     * Stored by onReceive and used later by the asynchronous connection callbacks.
     */
    private Context mContext;

    public SLocationReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.d(TAG, "onReceive");
            Utility.debugNotification(context, "loc received");
            mContext = context;
            // May be null. onConnected then falls back to the client's last known location.
            mLoction = (Location) intent.getExtras().get("location");
            // The broadcast stays open until onConnected or onConnectionFailed finishes it.
            mPendingResult = goAsync();
            // connect returns at once. The outcome arrives in onConnected or onConnectionFailed.
            requestConnection();
        } catch (Exception e) {
            e.printStackTrace();
            Utility.debugNotification(mContext, "exception locationreceiver onreceive");
        }
    }

    /**
     * Held from onReceive until a connection callback calls finish on it.
     */
    private PendingResult mPendingResult;

    private void requestConnection() {
        getLocationClient().connect();
    }

    /**
     * Created lazily with this object as both the connection and the failure listener.
     */
    private GooglePlayServicesClient getLocationClient() {
        if (mLocationClient == null)
            mLocationClient = new LocationClient(mContext, this, this);
        return mLocationClient;
    }

    /**
     * Built with request code 0 and no extras. PendingIntents compare equal by intent and request
     * code, not by extras, so this one matches any built the same way and can remove those
     * location updates.
     */
    private PendingIntent getPandingIntentLocationReceiver(Context context) {
        Intent intent = new Intent(context, SLocationReceiver.class);
        PendingIntent pandingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pandingIntent;
    }

    /**
     * Returns null when location is null. FLAG_UPDATE_CURRENT overwrites the extras of a matching
     * existing PendingIntent, so the mall id carried is always the one most recently set.
     */
    private PendingIntent getPandingIntentGeofenceTranisitionReceiver(Context context, SLocation location) {
        PendingIntent pandingIntent = null;
        if (location != null) {
            Intent intent = new Intent(context, SLocationGeofenceTransitionReceiver.class);
            intent.putExtra(LOCATION_ID_KEY, location.getId());
            pandingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pandingIntent;
    }

    /**
     * Has no extras, since the user receiver needs only the transition type.
     */
    private PendingIntent getPandingIntentUserGeofenceTranisitionReceiver(Context context) {
        Intent intent = new Intent(context, SUserGeofenceTransitionReceiver.class);
        PendingIntent pandingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pandingIntent;
    }

    private LocationClient mLocationClient;
    /**
     * Passed to the Geofence builder in toGeofence. It allows transition alerts to be delayed by
     * up to 5000 ms.
     */
    final int GEOFENCE_RESPONSIVENESS_IN_MILLI_SEC = 5000;

    /**
     * Fences the given mall, using its id as a string for the request id. It returns false only
     * when a guard fails. A caught exception is logged and still returns true, and onConnected
     * does not read the result.
     */
    private boolean addGeofenceAround(SLocation location) {
        boolean result = true;
        try {
            Log.d(TAG, "adding geo fence around " + location.toString());
            if (mLocationClient != null && location != null && mContext != null) {
                SGeoLocation gloc = location.getCoordinates();
                SGeofence sGeofence = new SGeofence(gloc, Integer.toString(location.getId()));
                List<Geofence> geo = new ArrayList<Geofence>(1);
                geo.add(sGeofence.toGeofence());
                mLocationClient.addGeofences(geo, getPandingIntentGeofenceTranisitionReceiver(mContext, location), this);
                Utility.debugNotification(mContext, "geofence added arnd mall");
            } else
                result = false;
        } catch (Exception e) {
            e.printStackTrace();
            Utility.debugNotification(mContext, "exception addgeofencearound location");
        }
        return result;
    }

    /**
     * A value of -1 for latitude, longitude or radius counts as missing, the same as null.
     */
    private boolean addGeofenceAround(Double latitude, Double longitude, Float radius) {
        boolean result = true;
        try {
            if (latitude != null && longitude != null)
                Log.d(TAG, "adding geo fence around user location lat = " + latitude.toString() + " long = "
                        + longitude.toString());
            if (mLocationClient != null && mContext != null && latitude != null && longitude != null
                    && latitude != -1 && longitude != -1 && radius != null && radius != -1) {
                // The fixed request id makes each call replace the previous user geofence instead
                // of adding another. It never expires. Only enter and exit are requested, and the
                // user receiver acts only on exit.
                SGeofence sGeofence = new SGeofence("12345", latitude, longitude, radius, Geofence.NEVER_EXPIRE,
                        Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
                List<Geofence> geo = new ArrayList<Geofence>(1);
                geo.add(sGeofence.toGeofence());
                mLocationClient.addGeofences(geo, getPandingIntentUserGeofenceTranisitionReceiver(mContext), this);
                Utility.debugNotification(mContext, "geofence added arnd current loc");
            } else
                result = false;
        } catch (Exception e) {
            e.printStackTrace();
            Utility.debugNotification(mContext, "exception addGeoFenceAround lat/long");
        }
        return result;
    }

    @Override
    public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
        Log.d(TAG, "onAddGeofencesResult statusCode = " + statusCode);
        Utility.debugNotification(mContext, "onAddGeofencesResult statusCode = " + statusCode);
    }

    /**
     * Finishes the broadcast without stopping monitoring or adding any geofence.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed");
        mPendingResult.finish();
    }

    /**
     * The fix to fence around, taken from the broadcast or, failing that, from the last known
     * location.
     */
    private Location mLoction;

    /**
     * Order matters here: monitoring is stopped and location updates removed before the fences are
     * added. The finally block disconnects and finishes the broadcast on every path, including the
     * early return.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "onConnected");
        if (mLoction == null)
            mLoction = mLocationClient.getLastLocation();
        try {
            // With no location to fence around, monitoring goes on and waits for the next one.
            if (mLoction == null)
                return;
            // From here on, monitoring is restarted by the geofences: a dwell at the mall or an
            // exit from the user fence.
            SClientManager.getInstance().stopMonitering(mContext);
            mLocationClient.removeLocationUpdates(getPandingIntentLocationReceiver(mContext));

            // The coordinates only gate the lookup. SClientManager picks the nearest location from
            // the context alone.
            SLocation nearestLocation = getNearestLocation(mLoction.getLatitude(), mLoction.getLongitude());

            if (nearestLocation != null) {
                Utility.debugNotification(mContext, "nearest mall " + nearestLocation.getName());
                addGeofenceAround(nearestLocation);
            }

            if (mLoction != null) {
                // Example: a region radius of 300 gives a 300 m user fence, while a null or 0
                // radius gives the 700 m default.
                if (nearestLocation != null && nearestLocation.getCoordinates() != null
                        && nearestLocation.getCoordinates().getRegionRadius() != null
                        && nearestLocation.getCoordinates().getRegionRadius() > 0)
                    addGeofenceAround(mLoction.getLatitude(), mLoction.getLongitude(), nearestLocation.getCoordinates()
                            .getRegionRadius());
                else
                    addGeofenceAround(mLoction.getLatitude(), mLoction.getLongitude(), USER_GEOFENCE_RADIUS);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utility.debugNotification(mContext, "exception onConnected");
        } finally {
            mLocationClient.disconnect();
            mPendingResult.finish();
        }
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "onDisconnected");
    }

    /**
     * Returns null when either coordinate is null or -1, without calling SClientManager.
     */
    private SLocation getNearestLocation(Double latitude, Double longitude) {
        SLocation nearestLocation = null;
        if (latitude != null && longitude != null && latitude != -1 && longitude != -1) {
            nearestLocation = SClientManager.getInstance().getNearestLocation(mContext);
            if (nearestLocation != null)
                Log.d(TAG, "nearestlocation " + nearestLocation.toString());
        } else
            Log.d(TAG, "getNearestLocation = null");
        return nearestLocation;
    }

    /**
     * Not static, because toGeofence reads the enclosing receiver's responsiveness field.
     */
    public class SGeofence {
        private final String mId;
        private final double mLatitude;
        private final double mLongitude;
        private final float mRadius;
        private long mExpirationDuration;
        private int mTransitionType;

        /**
         * Used for the user fence, with the caller supplying the expiry and transition mask.
         */
        public SGeofence(String geofenceId, double latitude, double longitude, float radius, long expiration,
                int transition) {
            mId = geofenceId;
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            mExpirationDuration = expiration;
            mTransitionType = transition;
        }

        /**
         * Used for the mall fence. It takes its radius from the location radius, never expires and
         * requests dwell, enter and exit.
         */
        public SGeofence(SGeoLocation geolocation, String geofenceId) {
            mId = geofenceId;
            mLatitude = geolocation.getLatitude();
            mLongitude = geolocation.getLongitude();
            mRadius = geolocation.getLocationRadius();
            mExpirationDuration = Geofence.NEVER_EXPIRE;
            mTransitionType = Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_ENTER
                    | Geofence.GEOFENCE_TRANSITION_EXIT;
        }

        public String getId() {
            return mId;
        }

        public double getLatitude() {
            return mLatitude;
        }

        public double getLongitude() {
            return mLongitude;
        }

        public float getRadius() {
            return mRadius;
        }

        public long getExpirationDuration() {
            return mExpirationDuration;
        }

        public int getTransitionType() {
            return mTransitionType;
        }

        /**
         * When dwell is requested, it fires only after the device stays inside for the loitering
         * delay of 300000 ms.
         */
        public Geofence toGeofence() {
            return new Geofence.Builder()
                    .setRequestId(getId())
                    .setTransitionTypes(mTransitionType)
                    .setCircularRegion(getLatitude(), getLongitude(), getRadius())
                    .setLoiteringDelay(5 * 60 * 1000) // 5 mins
                    .setNotificationResponsiveness(GEOFENCE_RESPONSIVENESS_IN_MILLI_SEC)
                    .setExpirationDuration(mExpirationDuration).build();
        }

    }

}
