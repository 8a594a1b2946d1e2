/*
 * Tests the map screens. The mall map shows a marker for each mall, with its offer count, plus the
 * device's own marker. A mall's info window leads to its offers or, through the destination
 * screen's result, to a walking route drawn as a polyline. An offer's outlet details are tested
 * too: the phone number starts a call, and the address leads to the outlet map or to the indoor
 * store finder. The store finder's web page reads outlet data through a JavaScript bridge, and
 * picking a search suggestion highlights outlets on it.
 */
package com.mimelor.rustans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.mimelor.SdkTestSupport;
import com.mimelor.rustans.fragments.OffersListingFragment;
import com.mimelor.rustans.fragments.OfferDetailsFragment;
import com.mimelor.rustans.fragments.OutletMapFragment;
import com.mimelor.rustans.fragments.SelectDestinationFragment;
import com.mimelor.rustans.fragments.StoreFinderFragment;
import com.mimelor.rustans.fragments.ViewOnMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapsTest
{
	@Before
	public void setUp() throws Exception
	{
		AppTestSupport.fresh();
		AppTestSupport.sync();
	}

	/**
	 * Matches titles by prefix, because a mall title ends with its offer count. A missing marker
	 * fails the test with its title.
	 */
	private static Marker marker(GoogleMap map, String title)
	{
		for (Marker marker : map.getMarkers())
			if (marker.getTitle().startsWith(title))
				return marker;
		throw new AssertionError("no marker " + title);
	}

	/** What the indoor map page asks the app through its JavaScript bridge. */
	private static String call(Object bridge, String method) throws Exception
	{
		// Calls a public no-argument method of the bridge by name. setAccessible lets the call
		// work even when the bridge's class is not public.
		java.lang.reflect.Method m = bridge.getClass().getMethod(method);
		m.setAccessible(true);
		return (String) m.invoke(bridge);
	}

	@Test
	public void mallsOnTheMapLeadToOffersAndWalkingDirections() throws Exception
	{
		MimelorHomeActivity home = AppTestSupport.leftMenu("View on map");
		// The map fragment and its map appear asynchronously after the menu tap, so both are
		// awaited.
		SdkTestSupport.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.pager) instanceof ViewOnMapFragment
				&& ((ViewOnMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.pager)).getMap() != null);
		ViewOnMapFragment fragment = (ViewOnMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.pager);
		GoogleMap map = fragment.getMap();
		assertEquals("North Point Mall (3 Offers)", marker(map, "North Point Mall").getTitle());
		assertEquals("Hillside Centre (4 Offers)", marker(map, "Hillside Centre").getTitle());
		// marker throws if this marker is absent, so this line asserts that the device's own
		// marker is present.
		marker(map, "Your are here");

		// Tapping an info window opens a dialog, and its offers button starts the offers list for
		// that mall, here location 2.
		map.clickInfoWindow(marker(map, "Hillside Centre"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.gettooffersBtn).performClick();
		Intent offers = shadowOf(home).getNextStartedActivity();
		assertEquals(OffersListingFragment.class.getName(), offers.getStringExtra("fclass"));
		assertEquals(2, offers.getIntExtra("LOCATION_ID", 0));

		map.clickInfoWindow(marker(map, "North Point Mall"));
		ShadowDialog.getLatestDialog().findViewById(R.id.getDirectionsBtn).performClick();
		// An empty start point is refused with an "Invalid" error and the screen stays open. "My
		// Location" is then accepted, and the screen finishes with its result.
		AppTestSupport.completeForResult(home, SelectDestinationFragment.class, screen -> {
			((TextView) screen.findViewById(R.id.startPointEditText)).setText("");
			screen.findViewById(R.id.getDirectionsBtn).performClick();
			assertEquals("Invalid", ((TextView) screen.findViewById(R.id.startPointEditText)).getError().toString());
			((TextView) screen.findViewById(R.id.startPointEditText)).setText("My Location");
			screen.findViewById(R.id.getDirectionsBtn).performClick();
		});
		// The route arrives asynchronously. It is expected to be a single two-point line whose
		// second point is at latitude 14.5547.
		SdkTestSupport.waitFor(() -> map.getPolylines().size() == 1);
		assertEquals(2, map.getPolylines().get(0).getPoints().size());
		assertEquals(14.5547, map.getPolylines().get(0).getPoints().get(1).latitude, 1e-9);
	}

	@Test
	public void anOutletCallsShowsItsMapAndFindsItsDepartment() throws Exception
	{
		Bundle args = new Bundle();
		args.putInt("CAMPAIGN_ID", 102);
		MimelorFragmentActivity offer = AppTestSupport.open(OfferDetailsFragment.class, args);
		AppTestSupport.waitForText(offer, "+63 2 555 2101").performClick();
		Intent call = shadowOf(offer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The space in the number comes back as %20 in the URI, so it is decoded before comparing.
		assertEquals("tel:+63 2 555 2101", call.getData().toString().replace("%20", " "));

		AppTestSupport.waitForText(offer, "Level 1, Unit 120, North Point Mall, Philippines 1200").performClick();
		// The address dialog's directions button opens the outlet map with the outlet's info
		// window already open.
		ShadowDialog.getLatestDialog().findViewById(R.id.getDirectionsBtn).performClick();
		MimelorFragmentActivity outletMap = AppTestSupport.openNext(offer, OutletMapFragment.class);
		GoogleMap map = ((OutletMapFragment) AppTestSupport.fragmentOf(outletMap)).getMap();
		assertTrue(marker(map, "Bloom Beauty North Point").isInfoWindowShown());

		AppTestSupport.waitForText(offer, "Level 1, Unit 120").performClick();
		// From the same dialog, the offers button opens the indoor store finder instead.
		ShadowDialog.getLatestDialog().findViewById(R.id.gettooffersBtn).performClick();
		MimelorFragmentActivity finder = AppTestSupport.openNext(offer, StoreFinderFragment.class);
		WebView page = (WebView) finder.findViewById(R.id.storeFinderWebView);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/indoor/1"));
		Object bridge = shadowOf(page).getJavascriptInterface("JSInterface");
		// The values the indoor page reads through the bridge: its key, the selected outlet and
		// the list of outlet ids.
		assertEquals("indoor-key", call(bridge, "getKey"));
		assertEquals("[5021]", call(bridge, "getSelectedOutlet"));
		assertTrue(call(bridge, "getOutletIds").contains("\"mapid\":5021"));

		AutoCompleteTextView search = (AutoCompleteTextView) finder.findViewById(R.id.autoCompleteTextView1);
		// The listener is called directly for the first suggestion, with no views. The page must
		// then run highlightOutlets.
		search.getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:highlightOutlets('["));
	}
}
