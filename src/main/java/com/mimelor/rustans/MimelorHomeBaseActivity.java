package com.mimelor.rustans;

import android.os.Bundle;

import com.mimelor.SClientManager;

/**
 * Subclasses supply the loading callbacks; loadBackend starts the SDK.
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
	}
	protected abstract void loadingStarted();
}
