package com.mimelor.rustans;

import static com.mimelor.rustans.AppTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.mimelor.SdkTestSupport;
import com.mimelor.rustans.fragments.ContactUsFragment;
import com.mimelor.rustans.fragments.LocationFragment;
import com.mimelor.rustans.fragments.MerchantFragment;
import com.mimelor.rustans.fragments.WebviewFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class StoresTest
{
	private Backend backend;

	@Before
	public void setUp() throws Exception
	{
		backend = AppTestSupport.fresh();
	}

	@Test
	public void brandsDirectorySearchesAndOpensAMerchant() throws Exception
	{
		MimelorHomeActivity home = AppTestSupport.leftMenu("Brands");
		AppTestSupport.waitForText(home, "Atelier Blue");
		AppTestSupport.waitForText(home, "Bloom Beauty");
		assertEquals("Beauty", ((Spinner) home.findViewById(R.id.byCategorySpinner)).getAdapter().getItem(2));
		EditText search = (EditText) home.findViewById(R.id.inputSearch);
		// No Enter key is sent here: once settled, the text change alone narrows the list.
		search.setText("bloom");
		AppTestSupport.settle();
		assertNull(AppTestSupport.findText(home.findViewById(R.id.directoryListingListView), "Atelier Blue"));

		AppTestSupport.clickRow(home, R.id.directoryListingListView, "Bloom Beauty");
		MimelorFragmentActivity merchant = AppTestSupport.openNext(home, MerchantFragment.class);
		AppTestSupport.waitForText(merchant, "Skin care and fragrances.");
		AppTestSupport.waitForText(merchant, "Bloom Beauty North Point");
	}

	@Test
	public void conciergeShowsThePickedMall() throws Exception
	{
		// Mall 1 loses its images, so its page has no picture to show while mall 2 still has one.
		backend.update("locations", 1, "images", null);
		MimelorHomeActivity home = AppTestSupport.leftMenu("Concierge");
		AppTestSupport.clickRow(home, R.id.locationsListView, "Hillside Centre");
		// The mall page starts as an intent whose fclass is LocationFragment; the test builds that
		// activity by hand from it.
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(LocationFragment.class.getName(), next.getStringExtra("fclass"));
		ActivityController<MimelorFragmentActivity> page = Robolectric.buildActivity(MimelorFragmentActivity.class, next).setup();
		MimelorFragmentActivity mall = page.get();
		AppTestSupport.waitForText(mall, "A garden mall with a cinema and a food hall.");
		AppTestSupport.waitForText(mall, "Ridge Avenue");
		AppTestSupport.waitForText(mall, "+63 2 555 0202");
		AppTestSupport.waitForText(mall, "11:00 - 22:00 daily");

		// Back on the page after another mall was picked elsewhere: its picture shows only when it has one.
		for (int mallId : new int[] { 1, 2 })
		{
			// Pausing before the change and resuming after it has the page show the mall picked
			// while it was away.
			page.pause();
			LocationSelectFragment.setCurrentLocation(context, mallId);
			page.resume();
			AppTestSupport.settle();
			// The preview shows only for mall 2, since mall 1's images were removed above.
			assertEquals(mallId == 2, mall.findViewById(R.id.odPreviewLayout).isShown());
		}
	}

	@Test
	public void connectWithUsAndFaqsOpenTheirPages() throws Exception
	{
		MimelorHomeActivity home = AppTestSupport.leftMenu("Connect");
		AppTestSupport.clickRow(home, R.id.connectWithUslistView, "News");
		Intent page = shadowOf(home).getNextStartedActivity();
		assertEquals(WebviewFragment.class.getName(), page.getStringExtra("fclass"));
		assertTrue(page.getStringExtra("weburl").endsWith("/pages/news"));

		// The left menu is opened again to reach FAQs, which loads in a WebView on the home screen
		// itself.
		home.findViewById(R.id.actionbar_left_menu_btn).performClick();
		AppTestSupport.clickRow(home, R.id.leftMenuListView, "FAQs");
		SdkTestSupport.waitFor(() -> home.findViewById(R.id.webView) != null);
		assertTrue(shadowOf((android.webkit.WebView) home.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("/pages/faqs"));
	}

	@Test
	public void contactUsChecksTheFormThenSendsIt() throws Exception
	{
		AppTestSupport.sync();
		int before = backend.contactMessages.size();
		MimelorFragmentActivity contact = AppTestSupport.open(ContactUsFragment.class, null);
		contact.findViewById(R.id.submitBtn).performClick();
		// Submitting the empty form marks the e-mail field as required and sends nothing.
		assertEquals("Required field", ((TextView) contact.findViewById(R.id.emailEditText)).getError().toString());

		((TextView) contact.findViewById(R.id.nameEditText)).setText("Ana");
		((TextView) contact.findViewById(R.id.emailEditText)).setText("ana@example.com");
		((TextView) contact.findViewById(R.id.detailEditText)).setText("Is there parking?");
		((Spinner) contact.findViewById(R.id.spinnerEnquiry)).setSelection(1);
		contact.findViewById(R.id.submitBtn).performClick();
		SdkTestSupport.waitFor(() -> backend.contactMessages.size() == before + 1);
		// The message text arrives under the "details" key.
		assertEquals("Is there parking?", backend.contactMessages.get(before).get("details").getAsString());
	}
}
