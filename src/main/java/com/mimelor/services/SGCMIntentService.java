/*
 * Callbacks of the GCM client library. The sender id comes from SClientManager, a new registration
 * id goes to SClientManager.registerGCM, and unregistration goes to unRegisterGCM. An incoming
 * message's "message" extra is shown as a notification carrying all of the intent's extras, and
 * errors are only logged.
 */
package com.mimelor.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.mimelor.SClientManager;
import com.mimelor.device.DeviceUtility;

/**
 * Push: a registration id is sent to the backend, a message becomes a notification.
 */
public class SGCMIntentService extends GCMBaseIntentService
{
	private static final String TAG = "SGCMIntentService";

	@Override
	protected String[] getSenderIds(Context context)
	{
		// One sender id, read from SClientManager on each call.
		return new String[] { SClientManager.getInstance().getGCMSenderId(context) };
	}

	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		SClientManager.getInstance().registerGCM(context, registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent)
	{
		DeviceUtility.showNotification(context, null, intent.getStringExtra("message"), intent.getExtras(), true, true);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
		SClientManager.getInstance().unRegisterGCM(context);
	}

	@Override
	protected void onError(Context context, String errorId)
	{
		Log.e(TAG, "GCM error " + errorId);
	}
}
