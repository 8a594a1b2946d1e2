/*
 * Gets periodic high-accuracy location fixes from Google Play services and delivers them as
 * broadcasts to SLocationReceiver through a PendingIntent instead of a callback. startMonitoring
 * first checks that Play services is available. It then lazily builds the request, client and
 * PendingIntent and connects. Because connecting is asynchronous, the update request itself is
 * made in onConnected. stopMonitering removes the updates again. getLatitude and getLongitude read
 * the client's last known location and return null on any failure.
 */
package com.mimelor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.mimelor.internal.Utility;
import com.mimelor.receiver.AlarmReceiver;
import com.mimelor.receiver.SLocationReceiver;

class SLocationManager implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener
{
	private static final String TAG = "SLocationManager";
	public static final String LOCATION_ID_KEY = "SLocationManager.LOCATION_ID_KEY";
	private LocationClient mLocationClient;
	private LocationRequest mLocationRequest;
	private PendingIntent mPendingIntentLocationReceiver;
	private Context mContext;
	
	public SLocationManager()
	{

	}

	private void initLocationRequest()
	{
		if (mLocationRequest == null)
		{
			mLocationRequest = LocationRequest.create();
			// Updates are wanted every 20000 ms, and setFastestInterval caps delivery at one every
			// 6000 ms.
			mLocationRequest.setInterval(20000);
			// Use high accuracy
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			// Receive updates at most once every six seconds
			mLocationRequest.setFastestInterval(6000);
		}
	}

	public void startMonitoring(Context c)
	{
		// Kept so that onConnected, which gets no Context, can post its debug notification.
		mContext=c;
		try
		{
			// set alarm for location service restart
			if (SClientManager.getInstance().isDebuggingMode(c))
			{
				Toast.makeText(c, "DEBUGGING MODE SM", Toast.LENGTH_LONG).show();
				AlarmReceiver.scheduleRepeatingAlaramForLocationServiceRestart(c);
			}
		}
		catch (Exception e)
		{

		}
		// If Play services is unavailable, monitoring does not start and nothing reports it.
		if (servicesConnected(c))
		{
			initLocationRequest();
			if (mLocationClient == null)
			{
				mLocationClient = new LocationClient(c, this, this);
			}
			if (mPendingIntentLocationReceiver == null)
			{
				mPendingIntentLocationReceiver = getPandingIntentLocationReceiver(c);
			}
			Utility.debugNotification(c, "start monit connecting");
			// connect is asynchronous. Updates are requested in onConnected, which needs the
			// pending intent set just above. A client left connected by stopMonitering asks again
			// at once.
			if (mLocationClient.isConnected())
				onConnected(null);
			else
				mLocationClient.connect();
		}

	}

	public void stopMonitering(Context c) 
	{

		// mLocationRequest is set only together with mLocationClient, so a non-null request means
		// the client exists. Removal fails while the client is disconnected, and that exception is
		// only logged.
		if (mLocationRequest != null)
		{
			try
			{
				// A PendingIntent built again with the same component and request code 0 matches
				// the one registered in onConnected, so it removes those updates.
				mLocationClient.removeLocationUpdates(getPandingIntentLocationReceiver(c));
			}
			catch (Exception e)
			{
				Log.d(TAG, "removeLocationUpdates exception");

			}
		}
	}

	
	public Double getLatitude()
	{
		Double latitude = null;

		try
		{
			// Returns null if the client is null, not connected, or has no last fix, because the
			// resulting exception is caught.
			latitude = mLocationClient.getLastLocation().getLatitude();
		}
		catch (Exception e)
		{

		}
		return latitude;
	}

	public Double getLongitude()
	{
		Double longitude = null;

		try
		{
			longitude = mLocationClient.getLastLocation().getLongitude();
		}
		catch (Exception e)
		{

		}
		return longitude;
	}

	
	
	private PendingIntent getPandingIntentLocationReceiver(Context c)
	{
		// set intent to rec location updates
		Intent locationReceiverIntent = new Intent(c, SLocationReceiver.class);
		// FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent instead of creating a
		// second one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(c, 0, locationReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}
	
	private boolean servicesConnected(Context c)
	{
		// Check that Google Play services is available
		boolean result = false;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(c);

		// If Google Play services is available
		if (resultCode == ConnectionResult.SUCCESS)
		{
			// log the status
			Log.d(TAG, "Google Play Services Available");
			result = true;
		}

		return result;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{

	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		Log.d(TAG, "onConnected");
		// Updates are requested only when the PendingIntent exists, since they are delivered
		// through it.
		if(mPendingIntentLocationReceiver==null)
		{
			Log.d(TAG, "mPendingIntentLocationReceiver = null");
		}
		else
		{
			Utility.debugNotification(mContext, "sm connected");
			
			mLocationClient.requestLocationUpdates(mLocationRequest, mPendingIntentLocationReceiver);
		}
	}

	@Override
	public void onDisconnected()
	{

	}
}
