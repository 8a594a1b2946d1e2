/*
 * Adds backend startup to the sliding base, with loadingStarted and loadingFinished hooks that
 * subclasses implement and a loadBackend they call.
 */
package com.mimelor.rustans;

import android.os.Bundle;

import com.google.android.gcm.GCMRegistrar;
import com.mimelor.SClientManager;

/**
 * Subclasses supply the loading callbacks; loadBackend starts the SDK, location monitoring and
 * push registration.
 */
public abstract class MimelorHomeBaseActivity extends MimelorSlidingBaseActivity {

	public MimelorHomeBaseActivity(int titleRes) 
	{
		super(titleRes);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }
	
	protected abstract void loadingFinished(Boolean finished);
	
	protected void loadBackend()
	{
		SClientManager.getInstance().start(this);
		SClientManager.getInstance().startMonitoring(this);
		// An empty stored registration id means the device is not yet registered with GCM; only
		// then is it registered, using SClientManager's sender id.
		if (GCMRegistrar.getRegistrationId(this).length() == 0)
			GCMRegistrar.register(this, SClientManager.getInstance().getGCMSenderId(this));
	}
	protected abstract void loadingStarted();
}
