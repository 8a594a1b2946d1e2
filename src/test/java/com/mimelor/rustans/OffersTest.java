package com.mimelor.rustans;

import static com.mimelor.rustans.AppTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mimelor.SdkTestSupport;
import com.mimelor.rustans.fragments.OfferDetailsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OffersTest
{
	@Before
	public void setUp() throws Exception
	{
		AppTestSupport.fresh();
		AppTestSupport.sync();
	}

	@Test
	public void promosListsOffersAndOpensOne() throws Exception
	{
		MimelorHomeActivity home = AppTestSupport.leftMenu("Promos");
		// Nearest first: both offers of the first mall lead the list.
		AppTestSupport.waitForText(home, "Twenty percent off suits");
		AppTestSupport.waitForText(home, "Free facial with any serum");

		// clickRow picks the row by its text; openNext is then given OfferDetailsFragment, the
		// screen the tap should have started.
		AppTestSupport.clickRow(home, R.id.offerListingListView, "Free facial with any serum");
		MimelorFragmentActivity details = AppTestSupport.openNext(home, OfferDetailsFragment.class);
		// This is the description of the offer titled "Free facial with any serum", so the details
		// belong to the row that was tapped.
		AppTestSupport.waitForText(details, "A free facial when you buy any serum.");
	}

	@Test
	public void leftMenuSearchFiltersOffers() throws Exception
	{
		MimelorHomeActivity home = AppTestSupport.home();
		// The search box on the home screen; the search runs when an Enter key-up event is
		// dispatched after the text is set.
		EditText box = (EditText) home.findViewById(R.id.autoCompleteTextView1);
		box.setText("suits");
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		AppTestSupport.waitForText(home, "Twenty percent off suits");
		// waitForText only proves the match is there; settle lets the list finish updating, so a
		// row that no longer matches is not still on screen when the absence is checked.
		AppTestSupport.settle();
		// "Coffee happy hour" does not match "suits", so it must be gone from the list.
		assertNull(AppTestSupport.findText(home.findViewById(R.id.offerListingListView), "Coffee happy hour"));

		// A second search while the results show.
		box.setText("facial");
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		AppTestSupport.waitForText(home, "Free facial with any serum");
		AppTestSupport.settle();
		// The suits offer from the first search must be gone, so the second search's results
		// replace the first's.
		assertNull(AppTestSupport.findText(home.findViewById(R.id.offerListingListView), "Twenty percent off suits"));
	}

	@Test
	public void searchWithNoMatchSaysSo() throws Exception
	{
		Bundle args = new Bundle();
		// search-text is the argument key the listing takes its query from; "umbrella" is expected
		// to match no offer.
		args.putString("search-text", "umbrella");
		MimelorFragmentActivity offers = AppTestSupport.open(com.mimelor.rustans.fragments.OffersListingFragment.class, args);
		final android.widget.ListView list = (android.widget.ListView) offers.findViewById(R.id.offerListingListView);
		// The adapter can be set before the search's results arrive, so this wait alone is not
		// enough and the app's pending work is awaited below.
		SdkTestSupport.waitFor(() -> list.getAdapter() != null);
		// The screen's update ends in a refresh, which keeps the search.
		SdkTestSupport.waitForAppWork();
		AppTestSupport.settle();
		// Zero rows: a search with no match leaves the list empty instead of falling back to all
		// offers.
		assertEquals(0, list.getCount());
	}

	@Test
	public void offerDetailsOpenMerchantOutletsTermsAndGallery() throws Exception
	{
		Bundle args = new Bundle();
		// Campaign 106 is the weekend shoe sale, whose page names one outlet inline and links to
		// all four.
		args.putInt("CAMPAIGN_ID", 106);
		MimelorFragmentActivity details = AppTestSupport.open(OfferDetailsFragment.class, args);
		AppTestSupport.waitForText(details, "Shoes at half price this weekend.");
		// The inline outlet line joins the outlet's name and its mall's name with a comma.
		AppTestSupport.waitForText(details, "Atelier Blue North Point, North Point Mall");

		details.findViewById(R.id.odOfferImageView).performClick();
		// getNextStartedActivity removes the intent from the shadow's queue, so each later call
		// sees the next activity started.
		Intent gallery = shadowOf(details).getNextStartedActivity();
		// The gallery intent is fed to a new GalleryUrlActivity to check that it carries the
		// offer's title into that screen's action bar.
		Activity galleryActivity = org.robolectric.Robolectric.buildActivity(GalleryUrlActivity.class, gallery).setup().get();
		assertEquals("Weekend shoe sale", ((com.actionbarsherlock.app.SherlockActivity) galleryActivity).getSupportActionBar().getTitle());

		details.findViewById(R.id.offerDetailsTandCBtn).performClick();
		assertTrue(shadowOf(details).getNextStartedActivity().getStringExtra("weburl").endsWith("/pages/terms"));
		// waitForText returns the view so it can be clicked; the link opens the store directory
		// for this campaign.
		AppTestSupport.waitForText(details, "See all 4 outlets").performClick();
		MimelorFragmentActivity outlets = AppTestSupport.openNext(details, com.mimelor.rustans.fragments.StoreDirectoryFragment.class);
		// The campaign id is passed on under the same CAMPAIGN_ID key.
		assertEquals(106, outlets.getIntent().getIntExtra("CAMPAIGN_ID", 0));
		AppTestSupport.waitForText(outlets, "Atelier Blue Shoes North Point Mall");
		AppTestSupport.waitForText(outlets, "Atelier Blue Hillside Hillside Centre");
		// "Read more" is looked up in the details window, since details is still the screen that
		// starts the merchant page.
		AppTestSupport.findText(details.getWindow().getDecorView(), "Read more").performClick();
		AppTestSupport.waitForText(AppTestSupport.openNext(details, com.mimelor.rustans.fragments.MerchantFragment.class), "Tailored clothes");
	}

	@Test
	public void offersAndOutletsWithNoMallComeAfterTheNearest() throws Exception
	{
		backend.Backend data = backend.Backend.ensureStarted();
		// Campaign 101 (the suits offer) and outlet 11 lose their mall; update gives each change a
		// new revision, so the following sync brings it.
		data.update("campaigns", 101, "locationIds", null);
		data.update("outlets", 11, "locationId", null);
		AppTestSupport.sync();
		MimelorHomeActivity home = AppTestSupport.leftMenu("Promos");
		AppTestSupport.waitForText(home, "Free facial with any serum");
		// With no mall the suits offer can't be placed by distance, so it must not be the first
		// row, though it leads the list in promosListsOffersAndOpensOne.
		assertNull(AppTestSupport.findText(((ViewGroup) home.findViewById(R.id.offerListingListView)).getChildAt(0), "Twenty percent off suits"));

		Bundle args = new Bundle();
		args.putInt("CAMPAIGN_ID", 106);
		MimelorFragmentActivity offer = AppTestSupport.open(OfferDetailsFragment.class, args);
		AppTestSupport.waitForText(offer, "Shoes at half price this weekend.");
		// For offer 106 the first outlet row is the one in North Point Mall.
		assertNotNull(AppTestSupport.findText(((ViewGroup) offer.findViewById(R.id.odOutletsLayout)).getChildAt(0), "Atelier Blue Shoes, North Point Mall"));

		// coupon(101) makes a coupon for campaign 101, which needs the signed-in account.
		AppTestSupport.signedIn("pass123");
		// The same Bundle is reused, so it carries CAMPAIGN_ID 106 as well as the new COUPON_ID.
		args.putInt("COUPON_ID", AppTestSupport.coupon(101));
		MimelorFragmentActivity coupon = AppTestSupport.open(com.mimelor.rustans.fragments.CouponDetailsFragment.class, args);
		AppTestSupport.waitForText(coupon, "Take 20% off any suit this season.");
		// The suits coupon's first outlet row is Atelier Blue Hillside.
		assertNotNull(AppTestSupport.findText(((ViewGroup) coupon.findViewById(R.id.odOutletsLayout)).getChildAt(0), "Atelier Blue Hillside"));
	}

	/** Taps an offer's coupon button while signed out, and signs in with an account when asked. */
	private static MimelorFragmentActivity tapSignedOut(int campaignId, String button) throws Exception
	{
		// The account exists but is not signed in, so the tap below leads to the sign-in screen.
		final String email = AppTestSupport.account("pass123");
		Bundle args = new Bundle();
		args.putInt("CAMPAIGN_ID", campaignId);
		MimelorFragmentActivity details = AppTestSupport.open(OfferDetailsFragment.class, args);
		AppTestSupport.waitForText(details, button).performClick();
		// The sign-in screen is expected to be started for a result; the lambda signs in on it
		// with the new account's e-mail and password.
		AppTestSupport.completeForResult(details, com.mimelor.rustans.fragments.SigninFragment.class,
				screen -> AppTestSupport.signInOn(screen, email, "pass123"));
		return details;
	}

	@Test
	public void getNowSignsInFirstThenShowsTheVoucher() throws Exception
	{
		MimelorFragmentActivity details = tapSignedOut(102, "Get now");
		// The voucher screen starts only after sign-in and the coupon request, so the test waits
		// for a started activity before openNext takes it.
		SdkTestSupport.waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);
		MimelorFragmentActivity voucher = AppTestSupport.openNext(details, com.mimelor.rustans.fragments.DownloadedCouponFragment.class);
		AppTestSupport.waitForText(voucher, "VOUCHER");
		AppTestSupport.waitForText(voucher, "GLOW");
		// The voucher's right action-bar button leads to the home screen with the My Coupons menu.
		voucher.findViewById(R.id.actionbar_right_menu_btn).performClick();
		Intent next = shadowOf(voucher).getNextStartedActivity();
		assertEquals(MimelorHomeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Constants.MenuType.MY_COUPONS, Constants.MenuType.detachFrom(next, null));
		// Exactly one new coupon is in the client's store: the one just got.
		assertEquals(1, com.mimelor.SClientManager.getInstance().getAllNewCoupons(context).size());
	}

	@Test
	public void buyNowSignsInFirstThenShowsTheRefusedPayment() throws Exception
	{
		tapSignedOut(103, "Buy now");
		SdkTestSupport.waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("The payment was not completed.",
				shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(backend.Backend.ensureStarted().coupons.stream().noneMatch(c -> c.get("campaignId").getAsInt() == 103));
		assertTrue(com.mimelor.SClientManager.getInstance().getAllCoupons(context).isEmpty());
	}

	@Test
	public void mallAndCategoryFiltersNarrowTheOffers() throws Exception
	{
		MimelorFragmentActivity offers = AppTestSupport.open(com.mimelor.rustans.fragments.OffersListingFragment.class, null);
		final android.widget.ListView list = (android.widget.ListView) offers.findViewById(R.id.offerListingListView);
		// Five offers show before any filter; each pick below lowers the count.
		SdkTestSupport.waitFor(() -> list.getAdapter() != null && list.getCount() == 5);

		// The button with id byCategorySpinnerBtn opens the mall picker, LocationSelectFragment,
		// and byRetailerSpinnerBtn opens the category picker.
		offers.findViewById(R.id.byCategorySpinnerBtn).performClick();
		AppTestSupport.completeForResult(offers, LocationSelectFragment.class,
				screen -> AppTestSupport.clickRow(screen, R.id.locationsListView, "Hillside Centre"));
		// Picking Hillside Centre leaves four of the five offers.
		SdkTestSupport.waitFor(() -> list.getCount() == 4);
		// The pick is stored: Hillside Centre is location 2, the id getCurrentLocationId now
		// returns.
		assertEquals(Integer.valueOf(2), LocationSelectFragment.getCurrentLocationId(context));

		offers.findViewById(R.id.byRetailerSpinnerBtn).performClick();
		AppTestSupport.completeForResult(offers, com.mimelor.rustans.fragments.CategorySelectFragment.class,
				screen -> AppTestSupport.clickRow(screen, R.id.locationsListView, "Dining"));
		// Dining within Hillside Centre leaves two offers, one of them "Coffee happy hour".
		SdkTestSupport.waitFor(() -> list.getCount() == 2);
		AppTestSupport.waitForText(offers, "Coffee happy hour");

		// The filters show the picks through their buttons, level whatever they hold, and "All" shows the default again.
		android.view.View mall = offers.findViewById(R.id.byCategorySpinner), category = offers.findViewById(R.id.byRetailerSpinner);
		// The button's own text is empty; the pick shows in the spinner view behind it.
		assertEquals("", ((android.widget.Button) offers.findViewById(R.id.byRetailerSpinnerBtn)).getText().toString());
		assertNotNull(AppTestSupport.findText(mall, "Hillside Centre"));
		assertNotNull(AppTestSupport.findText(category, "Dining"));
		assertEquals(mall.getHeight(), category.getHeight());
		assertEquals(((android.view.View) mall.getParent()).getTop(), ((android.view.View) category.getParent()).getTop());
		offers.findViewById(R.id.byCategorySpinnerBtn).performClick();
		AppTestSupport.completeForResult(offers, LocationSelectFragment.class,
				screen -> AppTestSupport.clickRow(screen, R.id.locationsListView, "All Stores"));
		// Picking "All Stores" clears the mall filter, and the mall filter shows its default text
		// "By Mall" again.
		assertNotNull(AppTestSupport.findText(mall, "By Mall"));
	}
}
