/*
 * Runs the coupon flows end to end on the backend. Each test starts from a fresh, synced client.
 * The first test taps My Bag while signed out and signs in from the prompt; it then opens the
 * screen that sign-in starts. The other two tests use myCoupons to sign in and hold coupons for
 * campaigns 101 and 104. One redeems a coupon online, with a wrong merchant code and then the
 * accepted one. The other redeems a coupon with no network and checks that the next coupon sync
 * sends the redemption to the backend.
 */
package com.mimelor.rustans;

import static com.mimelor.rustans.AppTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;

import com.mimelor.SClientManager;
import com.mimelor.SdkTestSupport;
import com.mimelor.model.SCoupon;
import com.mimelor.rustans.fragments.CouponDetailsFragment;
import com.mimelor.rustans.fragments.RedeemCouponFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class CouponsTest
{
	/**
	 * Kept so the offline test can read the backend's coupon records after the sync.
	 */
	private Backend backend;

	@Before
	public void setUp() throws Exception
	{
		// fresh must run before sync, because it sets the context that sync passes to every
		// update.
		backend = AppTestSupport.fresh();
		AppTestSupport.sync();
	}

	@Test
	public void myBagSignedOutAsksToSignInThenOpensMyCoupons() throws Exception
	{
		// account signs out after creating the user, so My Bag meets a signed-out client.
		String email = AppTestSupport.account("pass123");
		MimelorHomeActivity home = AppTestSupport.home();
		home.findViewById(R.id.actionbar_right_menu_btn).performClick();
		AppTestSupport.clickRow(home, R.id.rightMenuListView, "My Bag");
		// The sign-in form is known to be showing once its "Forgot password" text appears.
		AppTestSupport.waitForText(home, "Forgot password");
		AppTestSupport.signInOn(home, email, "pass123");
		// Sign-in finishes in the background, so the test waits until the home screen starts its
		// next activity.
		SdkTestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(Constants.MenuType.MY_COUPONS, Constants.MenuType.detachFrom(next, null));
		// Robolectric does not launch started intents, so the test builds the next home screen
		// from that intent itself.
		MimelorHomeActivity bag = Robolectric.buildActivity(MimelorHomeActivity.class, next).setup().get();
		AppTestSupport.waitForText(bag, "Used");
	}

	/** Signs in with two coupons and opens My Coupons on its New tab. */
	private MimelorHomeActivity myCoupons() throws Exception
	{
		// Coupons need a signed-in user, and coupon blocks until the backend has answered each
		// request.
		AppTestSupport.signedIn("pass123");
		AppTestSupport.coupon(101);
		AppTestSupport.coupon(104);
		MimelorHomeActivity home = AppTestSupport.home(Constants.MenuType.MY_COUPONS, null);
		// Waiting for both titles makes sure the list has loaded before a test uses it.
		AppTestSupport.waitForText(home, "Twenty percent off suits");
		AppTestSupport.waitForText(home, "Coffee happy hour");
		return home;
	}

	@Test
	public void couponIsRedeemedWithTheMerchantCode() throws Exception
	{
		MimelorHomeActivity home = myCoupons();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

		AppTestSupport.clickRow(home, R.id.offerListingListView, "Coffee happy hour");
		MimelorFragmentActivity details = AppTestSupport.openNext(home, CouponDetailsFragment.class);
		AppTestSupport.waitForText(details, "Half-price coffee");
		AppTestSupport.waitForText(details, "Redeem before");
		details.findViewById(R.id.offer_detail_buy_now_btn2).performClick();
		MimelorFragmentActivity redeem = AppTestSupport.openNext(details, RedeemCouponFragment.class);

		EditText code = (EditText) redeem.findViewById(R.id.redemptionCodeEditText);
		// A wrong code leaves the redeem screen open and shows an alert that says the merchant
		// code is not valid.
		code.setText("0000");
		redeem.findViewById(R.id.actionbar_right_menu_btn).performClick();
		SdkTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("merchant code is not valid"));

		// Enter, sent as a down and then an up event, submits the code just as the button does.
		code.setText("1234");
		code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// A successful redemption finishes the screen and starts the home screen on My Coupons.
		SdkTestSupport.waitFor(() -> redeem.isFinishing());
		Intent next = shadowOf(redeem).getNextStartedActivity();
		assertEquals(Constants.MenuType.MY_COUPONS, Constants.MenuType.detachFrom(next, null));

		MimelorHomeActivity used = Robolectric.buildActivity(MimelorHomeActivity.class, next).setup().get();
		AppTestSupport.waitForText(used, "Coffee happy hour");
		assertEquals(1, SClientManager.getInstance().getAllUsedCoupons(context).size());
	}

	@Test
	public void offlineRedemptionIsSentWithTheNextCouponSync() throws Exception
	{
		MimelorHomeActivity home = myCoupons();
		final Integer couponId = SClientManager.getInstance().getAllNewCoupons(context).get(0).getId();
		// The network info is saved so it can be restored; a null active network makes the client
		// see no connection.
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);

		Bundle args = new Bundle();
		args.putInt("COUPON_ID", couponId);
		MimelorFragmentActivity redeem = AppTestSupport.open(RedeemCouponFragment.class, args);
		int campaign = SClientManager.getInstance().getCouponById(context, couponId).getCampaignId();
		((EditText) redeem.findViewById(R.id.redemptionCodeEditText)).setText(campaign == 101 ? "4521" : "1234");
		redeem.findViewById(R.id.actionbar_right_menu_btn).performClick();
		SdkTestSupport.waitFor(() -> redeem.isFinishing());
		// With no network the redemption is only stored locally, as REDEEMED_OFFLINE.
		assertEquals(SCoupon.CouponStatus.REDEEMED_OFFLINE, SClientManager.getInstance().getCouponById(context, couponId).getStatus());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// The sync must report success before the backend's records are checked.
		assertTrue(SClientManager.getInstance().updateCouponsSynchronusly(context));
		// Only the backend record with the redeemed coupon's id is checked, and it must now read
		// REDEEMED.
		for (com.google.gson.JsonObject coupon : backend.coupons)
			if (coupon.get("id").getAsInt() == couponId)
				assertEquals("REDEEMED", coupon.get("status").getAsString());
	}
}
