/*
 * Restarts location monitoring through SClientManager when the device leaves the user-centred
 * geofence that SLocationReceiver places around its last position; any other transition is
 * ignored.
 */
package com.mimelor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.mimelor.SClientManager;
import com.mimelor.internal.Utility;

public class SUserGeofenceTransitionReceiver extends BroadcastReceiver {

    private static final String TAG = "SUserGeofenceTransitionReceiver";

    public SUserGeofenceTransitionReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
     // Get the geofence transition type from the intent
        int transition = LocationClient.getGeofenceTransition(intent);

        Log.d(TAG, intent.getExtras().toString());
        // Only exit is handled. Enter and any other value match no case and do nothing.
        switch (transition) {
        case Geofence.GEOFENCE_TRANSITION_EXIT:
        {
            Utility.debugNotification(context, "exiting user centric radius");
            try {
                // Any exception from restarting monitoring is dropped without logging.
                SClientManager.getInstance().startMonitoring(context);
            } catch (Exception e) {
            }
        }
            break;
        }
    }

}
