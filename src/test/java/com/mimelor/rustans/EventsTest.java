/*
 * Tests the events screens. The tests cover the list and its search box, the list after the home
 * screen's own update with one mall picked, and event details. Calendar is a content provider that
 * tests register under the calendar authority. It only records what the app inserts, so tests can
 * read back the event and reminder rows that "add to calendar" writes. addToCalendar opens an
 * event by id and waits for its details to load before it taps the button. The calendar tests sync
 * first so the client already holds the backend's events, with any fields they changed.
 */
package com.mimelor.rustans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import com.mimelor.SClientManager;
import com.mimelor.SdkTestSupport;
import com.mimelor.rustans.fragments.EventDetailsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class EventsTest
{
	/** The device's calendar, as far as the app writes to it. */
	public static class Calendar extends ContentProvider
	{
		/**
		 * Each list keeps the inserted rows in order. Nothing is ever removed from either list.
		 */
		final List<ContentValues> events = new ArrayList<ContentValues>(), reminders = new ArrayList<ContentValues>();

		public Uri insert(Uri uri, ContentValues values)
		{
			// A URI whose path contains "reminders" goes to the reminders list, and any other URI
			// goes to events.
			List<ContentValues> table = uri.getPath().contains("reminders") ? reminders : events;
			table.add(values);
			return Uri.withAppendedPath(uri, String.valueOf(table.size()));
		}

		public boolean onCreate()
		{
			// Returning true marks the provider as ready. The methods below store nothing and
			// answer with null or 0.
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			return null;
		}

		public String getType(Uri uri)
		{
			return null;
		}

		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	private Backend backend;

	@Before
	public void setUp() throws Exception
	{
		backend = AppTestSupport.fresh();
	}

	@Test
	public void eventsAreListedSearchedAndOpened() throws Exception
	{
		// setUp does not sync in this test, so the list fills only once the screen loads the
		// events itself.
		MimelorHomeActivity home = AppTestSupport.leftMenu("Events");
		AppTestSupport.waitForText(home, "Jazz in the Atrium");
		AppTestSupport.waitForText(home, "Flower Show");

		EditText search = (EditText) home.findViewById(R.id.inputSearch);
		// "opera" matches no event, so once the list settles the Jazz row must be gone from it.
		search.setText("opera");
		AppTestSupport.settle();
		assertNull(AppTestSupport.findText(home.findViewById(R.id.offerListingListView), "Jazz"));
		search.setText("flower");
		AppTestSupport.clickRow(home, R.id.offerListingListView, "Flower Show");
		MimelorFragmentActivity details = AppTestSupport.openNext(home, EventDetailsFragment.class);
		AppTestSupport.waitForText(details, "Three days of gardens and flowers.");
		AppTestSupport.waitForText(details, "Hillside Events");
	}

	@Test
	public void eventsOfThePickedMallStayAloneAfterTheUpdate() throws Exception
	{
		AppTestSupport.sync();
		// Location 1 is picked before the backend changes event 302. That way the home screen's
		// update has a changed event to fetch.
		LocationSelectFragment.setCurrentLocation(AppTestSupport.context, 1);
		backend.update("events", 302, "description", "Four days of gardens and flowers.");
		MimelorHomeActivity home = AppTestSupport.home(Constants.MenuType.WHATS_ON, null);
		AppTestSupport.waitForText(home, "Jazz in the Atrium");
		// The app's work and the main looper must both finish before checking. Otherwise Flower
		// Show might be missing only because the update has not run yet.
		SdkTestSupport.waitForAppWork();
		AppTestSupport.settle();
		assertNull(AppTestSupport.findText(home.findViewById(R.id.offerListingListView), "Flower Show"));
	}

	/** Opens an event once it shows the given text, and taps its calendar button until it says it was added. */
	private static MimelorFragmentActivity addToCalendar(int eventId, String shown) throws Exception
	{
		Bundle args = new Bundle();
		args.putInt("EVENT_ID", eventId);
		MimelorFragmentActivity details = AppTestSupport.open(EventDetailsFragment.class, args);
		// Waiting for a text of the loaded event keeps the tap from happening before the details
		// exist.
		AppTestSupport.waitForText(details, shown);
		details.findViewById(R.id.addToCalanderBtn2).performClick();
		AppTestSupport.waitForText(details, "Added to calendar");
		return details;
	}

	@Test
	public void oneTimeEventWithNoImageNorCampaignEndGoesToTheCalendar() throws Exception
	{
		// Both fields are cleared on the backend before sync, so the client receives the event
		// without them.
		backend.update("events", 302, "images", null);
		backend.update("events", 302, "campaignEndTime", null);
		AppTestSupport.sync();
		// Registering the provider under this authority makes the app's calendar inserts land in
		// calendar.events.
		Calendar calendar = Robolectric.setupContentProvider(Calendar.class, "com.android.calendar");
		addToCalendar(302, "Three days of gardens and flowers.");
		ContentValues added = calendar.events.get(0);
		// The expected end is parsed in the default time zone, as the client is expected to read
		// it.
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2099-03-12 20:00:00").getTime(), (long) added.getAsLong("dtend"));
		assertTrue(added.getAsLong("dtend") > added.getAsLong("dtstart"));
	}

	@Test
	public void repeatingEventGoesToTheCalendarAndItsVenueToAMapsApp() throws Exception
	{
		AppTestSupport.sync();
		Calendar calendar = Robolectric.setupContentProvider(Calendar.class, "com.android.calendar");
		// The count is taken first, so the wait below proves exactly one new activity was tracked
		// after the tap.
		int tracked = backend.trackedActivities.size();
		SdkTestSupport.resetClientManager();
		MimelorFragmentActivity details = addToCalendar(301, "Central Atrium");
		assertEquals("Jazz in the Atrium", calendar.events.get(0).getAsString("title"));
		// A weekly rule with an end date that repeats on Fridays.
		assertTrue(calendar.events.get(0).getAsString("rrule").startsWith("FREQ=WEEKLY;UNTIL="));
		assertTrue(calendar.events.get(0).getAsString("rrule").endsWith(";BYDAY=FR"));
		assertEquals(Integer.valueOf(5), calendar.reminders.get(0).getAsInteger("minutes"));
		SdkTestSupport.waitFor(() -> backend.trackedActivities.size() == tracked + 1);

		// Tapping the venue address must start a view intent with a geo:0,0?q= URI.
		details.findViewById(R.id.eventVenueAddressTextView).performClick();
		Intent maps = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		assertTrue(maps.getData().toString().startsWith("geo:0,0?q="));
	}
}
