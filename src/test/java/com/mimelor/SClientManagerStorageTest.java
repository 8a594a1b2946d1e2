/*
 * Checks that a user default written through SClientManager is stored in the mimelor.sqlite
 * database and read back after the singleton's cached fields are cleared. setUp's freshApp deletes
 * that database first, so the value read after resetClientManager can only come from what this
 * test wrote.
 */
package com.mimelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SClientManagerStorageTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception
	{
		SdkTestSupport.freshApp();
	}

	@Test
	public void packagedDatabaseKeepsUserDefaultsAcrossHandlers() throws Exception
	{
		SClientManager manager = SClientManager.getInstance();
		manager.setUserDefault(context, "CURRENT_SELECTED_LOCATION_KEY", "2");
		// On a fresh install with no account, isSignedIn reports no session.
		assertFalse(manager.isSignedIn(context));
		assertNotNull(context.getDatabasePath("mimelor.sqlite"));

		SdkTestSupport.resetClientManager();
		assertEquals("2", manager.getUserDefault(context, "CURRENT_SELECTED_LOCATION_KEY"));
	}
}
