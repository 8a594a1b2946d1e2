package com.mimelor.rustans;

import android.os.Bundle;

/**
 * Subclasses supply the loading callbacks; loadBackend does nothing unless overridden.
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
		//No implementation
	}
	protected abstract void loadingStarted();
}
