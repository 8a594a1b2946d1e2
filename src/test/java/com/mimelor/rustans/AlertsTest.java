/*
 * Follows alerts from their trigger to the screen a tap opens: a push message through the GCM
 * receiver and service, a geofence entry at the nearest mall, and the coupon-expiry alarm. setUp
 * gets the Backend and syncs content, so campaigns and locations are on the device before anything
 * fires. Robolectric's shadows play the system's part: the test sends the pending intents the app
 * registered with the location and alarm managers, runs the started IntentService itself, and
 * reads posted notifications back from the NotificationManager. tap replays a notification's
 * content intent into the home activity and returns the activity that activity starts, which
 * carries the fragment class and the item id.
 */
package com.mimelor.rustans;

import static com.mimelor.rustans.AppTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.mimelor.SClientManager;
import com.mimelor.SdkTestSupport;
import com.mimelor.receiver.SLocationGeofenceTransitionReceiver;
import com.mimelor.receiver.SLocationReceiver;
import com.mimelor.rustans.fragments.CouponDetailsFragment;
import com.mimelor.rustans.fragments.OfferDetailsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest
{
	private Backend backend;

	@Before
	public void setUp() throws Exception
	{
		backend = AppTestSupport.fresh();
		AppTestSupport.sync();
	}

	private static List<Notification> notifications()
	{
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** What the system does with a service intent the app started: it runs the service. */
	private static void runStartedService() throws Exception
	{
		// Robolectric records started services without running them, so the next one is built here
		// and its protected onHandleIntent is called by reflection on the test thread.
		Intent intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, intent).create().get();
		java.lang.reflect.Method handle = android.app.IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, intent);
	}

	/** Opens what a tap on the notification opens: the home screen, which routes to the item. */
	private static Intent tap(Notification notification) throws Exception
	{
		Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
		context.getSharedPreferences("Home_MyPrefsFile", 0).edit().putBoolean("firstlunch", true).commit();
		MimelorHomeActivity home = Robolectric.buildActivity(MimelorHomeActivity.class, launch).setup().get();
		AppTestSupport.settle();
		// The home screen does not show the item itself; it starts another activity, which is
		// returned so callers can check its fclass and id extras.
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void deviceRegistersAndAPushMessageOpensItsOffer() throws Exception
	{
		context.getSharedPreferences("Home_MyPrefsFile", 0).edit().putBoolean("firstlunch", true).commit();
		org.robolectric.android.controller.ActivityController<MimelorHomeActivity> running = Robolectric.buildActivity(MimelorHomeActivity.class).setup();
		// Lets the registration work started by the home screen finish before the GCM service it
		// queued is run.
		SdkTestSupport.waitForAppWork();
		runStartedService();
		// Registration is done once the backend's latest device entry has the expected prefix; the
		// client keeps that same entry as its push token.
		SdkTestSupport.waitFor(() -> !backend.devices.isEmpty() && backend.devices.get(backend.devices.size() - 1).startsWith("100000000001:"));
		assertEquals(backend.devices.get(backend.devices.size() - 1), SClientManager.getInstance().getGCMPushToken(context));

		// A push message as GCM delivers it: message text, type c and id 104, which becomes a
		// notification that leads to campaign 104's offer.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "New: Coffee happy hour")
				.putExtra("type", "c").putExtra("id", "104");
		new com.google.android.gcm.GCMBroadcastReceiver().onReceive(context, push);
		runStartedService();
		Notification notification = notifications().get(notifications().size() - 1);
		assertEquals("New: Coffee happy hour", shadowOf(notification).getContentText().toString());
		// The tap reaches the home screen that runs.
		running.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
		AppTestSupport.settle();
		Intent opened = shadowOf(running.get()).getNextStartedActivity();
		assertEquals(OfferDetailsFragment.class.getName(), opened.getStringExtra("fclass"));
		assertEquals(104, opened.getIntExtra("CAMPAIGN_ID", 0));
	}

	@Test
	public void enteringTheNearestMallAlertsItsFeaturedOfferOncePerDay() throws Exception
	{
		AppTestSupport.home();
		LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// GPS going off and on brings no location; with none known either, monitoring goes on.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		// Robolectric keeps the app's GPS update PendingIntent; sending it with
		// KEY_PROVIDER_ENABLED true plays the provider being switched back on.
		shadowOf(locations).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).get(0)
				.send(context, 0, new Intent().putExtra(LocationManager.KEY_PROVIDER_ENABLED, true));
		AppTestSupport.settle();
		assertFalse(shadowOf(locations).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty());
		Location atMall = new Location(LocationManager.GPS_PROVIDER);
		atMall.setLatitude(14.5548);
		atMall.setLongitude(121.0245);
		// A fix at these coordinates leads the app to drop its GPS updates and fence location 1,
		// as the assertions below check.
		shadowOf(locations).simulateLocation(atMall);
		AppTestSupport.settle();

		// The location update fenced the first mall; the system reports entering it.
		Intent toFence = new Intent(context, SLocationGeofenceTransitionReceiver.class);
		// FLAG_NO_CREATE returns null until the app has created this PendingIntent, so the test
		// polls until the fence exists.
		SdkTestSupport.waitFor(() -> PendingIntent.getBroadcast(context, 0, toFence, PendingIntent.FLAG_NO_CREATE) != null);
		PendingIntent fence = PendingIntent.getBroadcast(context, 0, toFence, PendingIntent.FLAG_NO_CREATE);
		assertTrue(shadowOf(locations).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty());
		assertEquals(1, shadowOf(fence).getSavedIntent().getIntExtra(SLocationReceiver.LOCATION_ID_KEY, 0));
		// Sending KEY_PROXIMITY_ENTERING true plays the system reporting entry into the mall's
		// fence.
		fence.send(context, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
		SdkTestSupport.waitFor(() -> notifications().size() == 1);
		assertEquals("Twenty percent off suits at Atelier Blue", shadowOf(notifications().get(0)).getContentText().toString());

		// The alert is also recorded on the backend as ALERT_SENT; waiting for it first means the
		// count taken next already includes it.
		SdkTestSupport.waitFor(() -> backend.trackedActivities.stream().anyMatch(t -> t.get("actionType").getAsString().equals("ALERT_SENT")));

		// A second entry the same day is held back by the capping rules.
		int tracked = backend.trackedActivities.size();
		fence.send(context, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
		// There is nothing to wait for when nothing should happen, so the looper is settled twenty
		// times before the counts are compared.
		for (int i = 0; i < 20; i++)
			AppTestSupport.settle();
		assertEquals(1, notifications().size());
		assertEquals(tracked, backend.trackedActivities.size());

		// Leaving the user's fence starts the updates again.
		PendingIntent.getBroadcast(context, 0, new Intent(context, com.mimelor.receiver.SUserGeofenceTransitionReceiver.class),
				PendingIntent.FLAG_NO_CREATE).send(context, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, false));
		SdkTestSupport.waitFor(() -> !shadowOf(locations).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty());

		// A tap on the mall alert leads to the featured campaign 101.
		Intent opened = tap(notifications().get(0));
		assertEquals(101, opened.getIntExtra("CAMPAIGN_ID", 0));
	}

	@Test
	public void couponExpiryAlarmNotifiesOnlyWithThePreferenceOn() throws Exception
	{
		// Coupons of campaign 104 are set to expire 60 hours from now, in the backend's date
		// format, and a second sync brings that change to the device.
		String soon = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + 60L * 3600 * 1000));
		backend.update("campaigns", 104, "couponExpirationTime", soon);
		AppTestSupport.sync();
		AppTestSupport.signedIn("pass123");
		Integer couponId = AppTestSupport.coupon(104);

		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		// The expiry alarm falls within 13 hours from now, well before the coupon's 60-hour
		// expiry.
		assertTrue(alarm.triggerAtTime < System.currentTimeMillis() + 13L * 3600 * 1000);

		alarm.operation.send();
		AppTestSupport.settle();
		// Fired before the COUPON_EXPIRY preference is turned on, the alarm posts no notification.
		assertEquals(0, notifications().size());

		java.util.ArrayList<java.util.HashMap<com.mimelor.model.SUser.Preference, com.mimelor.model.SUser.PreferenceStatus>> on = new java.util.ArrayList<>();
		java.util.HashMap<com.mimelor.model.SUser.Preference, com.mimelor.model.SUser.PreferenceStatus> expiry = new java.util.HashMap<>();
		expiry.put(com.mimelor.model.SUser.Preference.COUPON_EXPIRY, com.mimelor.model.SUser.PreferenceStatus.ENABLE);
		on.add(expiry);
		final Boolean[] done = new Boolean[1];
		// Turning COUPON_EXPIRY on and then firing the same alarm again posts exactly one expiry
		// notice.
		SClientManager.getInstance().requestUpdateUserPreference(context, on, AppTestSupport.listener(done));
		SdkTestSupport.waitFor(() -> done[0] != null);

		alarm.operation.send();
		AppTestSupport.settle();
		assertEquals(1, notifications().size());
		assertTrue(shadowOf(notifications().get(0)).getContentText().toString().startsWith("Coffee happy hour from Copper Kitchen will expire"));
		// Tapping it opens the coupon details screen for the coupon that was just taken.
		Intent opened = tap(notifications().get(0));
		assertEquals(CouponDetailsFragment.class.getName(), opened.getStringExtra("fclass"));
		assertEquals(couponId.intValue(), opened.getIntExtra("COUPON_ID", 0));
	}
}
