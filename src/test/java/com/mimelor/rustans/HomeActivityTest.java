/*
 * Checks the home screen's first start from the launcher intent. The first run starts the sign-in
 * screen, the featured offer shows once locations have synced, and the left and right sliding
 * menus open below the action bar. A second start opens nothing.
 */
package com.mimelor.rustans;

import static com.mimelor.rustans.AppTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.mimelor.SClientManager;
import com.mimelor.SdkTestSupport;
import com.mimelor.rustans.fragments.SigninFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		AppTestSupport.fresh();
	}

	@Test
	public void firstStartShowsTheFeaturedOfferAndBothMenus() throws Exception
	{
		// fresh does not set the "firstlunch" preference, so this start takes the first-run path.
		ActivityController<MimelorHomeActivity> controller = Robolectric.buildActivity(MimelorHomeActivity.class,
				context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
		MimelorHomeActivity home = controller.get();
		assertEquals(SigninFragment.class.getName(), shadowOf(home).getNextStartedActivity().getStringExtra("fclass"));
		// Locations arrive in the background; the lifecycle is cycled only after they are stored.
		SdkTestSupport.waitFor(() -> !SClientManager.getInstance().getAllLocations(context).isEmpty());
		// Pausing, stopping, restarting and resuming runs the screen's resume steps again, now
		// with locations present.
		controller.pause().stop().restart().resume();
		AppTestSupport.waitForText(home, "Twenty percent off suits");
		AppTestSupport.assertBelowBar(home, ((android.view.ViewGroup) home.findViewById(R.id.pager)).getChildAt(0));

		home.findViewById(R.id.actionbar_left_menu_btn).performClick();
		assertTrue(home.getSlidingMenu().isMenuShowing());
		assertNotNull(AppTestSupport.waitForText(home, "Promos"));
		AppTestSupport.assertBelowBar(home, home.findViewById(R.id.autoCompleteTextView1));
		// Opening the right menu must also close the left one.
		home.findViewById(R.id.actionbar_right_menu_btn).performClick();
		assertTrue(home.getSlidingMenu().isSecondaryMenuShowing());
		assertFalse(home.getSlidingMenu().isMenuShowing());
		AppTestSupport.assertBelowBar(home, AppTestSupport.waitForText(home, "Sign In"));

		// A second start does not ask to sign in again.
		MimelorHomeActivity again = Robolectric.buildActivity(MimelorHomeActivity.class).setup().get();
		// Null here means the second start launched no activity at all.
		assertEquals(null, shadowOf(again).getNextStartedActivity());
	}
}
