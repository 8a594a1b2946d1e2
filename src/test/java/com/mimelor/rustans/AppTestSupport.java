package com.mimelor.rustans;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mimelor.SClientManager;
import com.mimelor.SdkTestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;

/**
 * Starts screens as the app does, on the backend stand-in, and finds what they show.
 */
public class AppTestSupport
{
	/** This test's application. */
	public static Context context;

	/** A fresh client on the running backend, with the device near the first mall. */
	public static Backend fresh() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		// A new process: the home screen's static state starts over too.
		MimelorHomeActivity.selectLocationToViewDetail = true;
		Backend backend = Backend.ensureStarted();
		backend.reset();
		SdkTestSupport.freshApp();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(14.5550);
		here.setLongitude(121.0240);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		return backend;
	}

	/** Content as the app's first screens sync it. */
	public static void sync()
	{
		SClientManager manager = SClientManager.getInstance();
		manager.updateCampaignsSynchronusly(context);
		manager.updateFeaturedCampaignsSynchronusly(context);
		manager.updateMerchantsSynchronusly(context);
		manager.updateLocationsSynchronusly(context);
		manager.updateCategoriesSynchronusly(context);
		manager.updateEventCampaignsSynchronusly(context);
		manager.updateServerConfigrations(context);
	}

	/** The home screen as the launcher opens it, after the first run's sign-in prompt, once its first update has ended. */
	public static MimelorHomeActivity home() throws Exception
	{
		context.getSharedPreferences("Home_MyPrefsFile", 0).edit().putBoolean("firstlunch", true).commit();
		MimelorHomeActivity home = Robolectric.buildActivity(MimelorHomeActivity.class).setup().get();
		SdkTestSupport.waitForAppWork();
		return home;
	}

	/** The home screen, with the row of its left menu that shows the given text tapped. */
	public static MimelorHomeActivity leftMenu(String row) throws Exception
	{
		MimelorHomeActivity home = home();
		home.findViewById(R.id.actionbar_left_menu_btn).performClick();
		clickRow(home, R.id.leftMenuListView, row);
		return home;
	}

	/** Taps the row of a list that shows the given text. */
	public static void clickRow(Activity activity, int listId, String text) throws Exception
	{
		SdkTestSupport.waitFor(() -> activity.findViewById(listId) != null && activity.findViewById(listId).isShown()
				&& ((android.widget.ListView) activity.findViewById(listId)).getCount() > 0);
		android.widget.ListView list = (android.widget.ListView) activity.findViewById(listId);
		// Rows below the screen are made only when the list scrolls to them.
		for (int position = 0; findText(list, text) == null && position < list.getCount(); position++)
		{
			list.setSelection(position);
			settle();
		}
		View row = findText(list, text);
		while (row.getParent() != list)
			row = (View) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		settle();
	}

	/** The screen an Intent that the app started opens, as the system would start it. */
	public static MimelorFragmentActivity open(Intent intent) throws Exception
	{
		MimelorFragmentActivity activity = Robolectric.buildActivity(MimelorFragmentActivity.class, intent).setup().get();
		SdkTestSupport.waitFor(() -> fragmentOf(activity) == null || fragmentOf(activity).getView() != null);
		settle();
		return activity;
	}

	/** Opens a fragment in MimelorFragmentActivity the way MimelorFragmentActivity.fireFragmentIntent does. */
	public static MimelorFragmentActivity open(Class<? extends Fragment> fragment, android.os.Bundle args) throws Exception
	{
		Intent intent = new Intent(context, MimelorFragmentActivity.class);
		if (args != null)
			intent.putExtras(args);
		intent.putExtra("fclass", fragment.getName());
		return open(intent);
	}

	/** The next screen an activity started, opened; it must show the given fragment. */
	public static MimelorFragmentActivity openNext(Activity from, Class<? extends Fragment> fragment) throws Exception
	{
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(fragment.getName(), next.getStringExtra("fclass"));
		return open(next);
	}

	/** Opens the screen an activity started for a result, lets the user act on it, and hands its result back. */
	public static void completeForResult(Activity from, Class<? extends Fragment> fragment, Screen user) throws Exception
	{
		org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(fragment.getName(), request.intent.getStringExtra("fclass"));
		MimelorFragmentActivity screen = open(request.intent);
		user.use(screen);
		SdkTestSupport.waitFor(() -> screen.isFinishing());
		shadowOf(from).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		settle();
	}

	public interface Screen
	{
		void use(MimelorFragmentActivity screen) throws Exception;
	}

	/** Types into the sign-in screen and taps its button. */
	public static void signInOn(Activity screen, String email, String password) throws Exception
	{
		((TextView) screen.findViewById(R.id.emailEditText)).setText(email);
		((TextView) screen.findViewById(R.id.passwordEditText)).setText(password);
		screen.findViewById(R.id.signinBtn).performClick();
	}

	/** A new account on the backend, signed in. */
	public static String signedIn(String password) throws Exception
	{
		String email = account(password);
		final Boolean[] done = new Boolean[1];
		SClientManager.getInstance().requestSignIn(context, email, password, listener(done));
		SdkTestSupport.waitFor(() -> done[0] != null);
		return email;
	}

	/** A coupon of the signed-in user for the campaign. */
	public static Integer coupon(int campaignId) throws Exception
	{
		final com.mimelor.SRequest.Response[] done = new com.mimelor.SRequest.Response[1];
		SClientManager.getInstance().requestCreateCouponSynchronously(context, campaignId, null, new com.mimelor.SRequest.AsyncTaskListner()
		{
			public void onStartRequest()
			{
			}

			public void onCompleteRequest(com.mimelor.SRequest.Response response)
			{
				done[0] = response;
			}
		});
		SdkTestSupport.waitFor(() -> done[0] != null);
		return Integer.valueOf(done[0].result.get("couponId"));
	}

	static com.mimelor.SRequest.AsyncTaskListner listener(final Boolean[] done)
	{
		return new com.mimelor.SRequest.AsyncTaskListner()
		{
			public void onStartRequest()
			{
			}

			public void onCompleteRequest(com.mimelor.SRequest.Response response)
			{
				done[0] = response.success;
			}
		};
	}

	/** The home screen opened on a menu, as fireHomeScreenIntent opens it. */
	public static MimelorHomeActivity home(Constants.MenuType menu, android.os.Bundle extras) throws Exception
	{
		context.getSharedPreferences("Home_MyPrefsFile", 0).edit().putBoolean("firstlunch", true).commit();
		Intent intent = new Intent(context, MimelorHomeActivity.class);
		menu.attachTo(intent, null);
		if (extras != null)
			intent.putExtras(extras);
		MimelorHomeActivity home = Robolectric.buildActivity(MimelorHomeActivity.class, intent).setup().get();
		settle();
		return home;
	}

	/** A new account on the backend, signed out again. */
	public static String account(String password) throws Exception
	{
		final String email = "shopper" + System.nanoTime() + "@example.com";
		final Boolean[] done = new Boolean[1];
		SClientManager.getInstance().requestCreateUserAndSignIn(context, email, password, com.mimelor.model.SUser.AccountType.EMAIL,
				"Rosa", "Reyes", com.mimelor.model.SUser.Gender.FEMALE, null, "0917", null, true, listener(done));
		SdkTestSupport.waitFor(() -> done[0] != null);
		SClientManager.getInstance().signOut(context);
		return email;
	}

	public static Fragment fragmentOf(MimelorFragmentActivity activity)
	{
		return activity.getSupportFragmentManager().findFragmentByTag("mimelor_activity_fragment_tag");
	}

	/** Lets background loading and the main looper run for a while. */
	public static void settle() throws Exception
	{
		for (int i = 0; i < 10; i++)
		{
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(30);
		}
	}

	/** Waits until the screen shows a text that contains the given one, and returns its view. */
	public static TextView waitForText(final Activity activity, final String text) throws Exception
	{
		SdkTestSupport.waitFor(() -> findText(activity.getWindow().getDecorView(), text) != null);
		return findText(activity.getWindow().getDecorView(), text);
	}

	/** The view starts below the activity's action bar, where nothing hides it. */
	public static void assertBelowBar(com.actionbarsherlock.app.SherlockFragmentActivity activity, View view)
	{
		int[] at = new int[2];
		view.getLocationInWindow(at);
		org.junit.Assert.assertTrue(at[1] + " under a bar of " + activity.getSupportActionBar().getHeight(), at[1] >= activity.getSupportActionBar().getHeight());
	}

	public static TextView findText(View view, String text)
	{
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().toLowerCase().contains(text.toLowerCase()))
			return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
