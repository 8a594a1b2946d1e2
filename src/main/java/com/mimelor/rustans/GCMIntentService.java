/*
 * Receives push-messaging callbacks and hands each one to SGCMIntentService. Only message handling
 * adds anything: it catches exceptions thrown by the parent's onMessage and reports their message
 * to the analytics tracker instead of letting them propagate.
 */
package com.mimelor.rustans;

import android.content.Context;
import android.content.Intent;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.mimelor.services.SGCMIntentService;

public class GCMIntentService extends SGCMIntentService
{

	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		super.onRegistered(context, registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent)
	{
		try
		{
			super.onMessage(context, intent);
		}
		catch (Exception e)
		{
			Tracker myTracker  = EasyTracker.getTracker();
			// The false argument sends the exception as non-fatal.
			myTracker.sendException(e.getMessage(), false);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
		super.onUnregistered(context, registrationId);
	}

	@Override
	protected void onError(Context context, String errorId)
	{
		super.onError(context, errorId);
	}

}
