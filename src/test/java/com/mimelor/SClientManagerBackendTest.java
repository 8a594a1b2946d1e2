/*
 * Drives SClientManager's network calls end to end against the Backend, checking both each
 * Response and what the client then serves from its local store. The await helper turns a
 * listener-based request into a blocking call by pumping the main looper until onCompleteRequest
 * has stored the Response, so each request here has to deliver its result on the main thread.
 * setUp gets the running Backend, resets its data, then deletes the client's database and clears
 * the singleton's cached fields, so no account, coupon or follow carries over between tests. Some
 * tests call SdkTestSupport.resetClientManager partway through to show that data lives in the
 * database and not just in the singleton's memory.
 */
package com.mimelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.mimelor.SClientManager.TrackActionType;
import com.mimelor.SClientManager.TrackObjectType;
import com.mimelor.SRequest.AsyncTaskListner;
import com.mimelor.SRequest.Response;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SFollow;
import com.mimelor.model.SUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import backend.Backend;

/**
 * Every SDK call that talks to the backend, against the running stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SClientManagerBackendTest
{
	/**
	 * The application that every request and lookup in this class is made against.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The process-wide singleton; resetClientManager nulls its fields in place without replacing
	 * the object, so this reference stays usable after a reset.
	 */
	private final SClientManager manager = SClientManager.getInstance();
	private Backend backend;

	/**
	 * Lets a lambda start any listener-based request, while await supplies the listener.
	 */
	interface Call
	{
		void start(AsyncTaskListner listner);
	}

	/** Starts a request and waits for the response that its listener gets on the main thread. */
	static Response await(Call call) throws Exception
	{
		// A one-element array, because the anonymous listener can only write through an
		// effectively final variable; null means no response has arrived yet.
		final Response[] response = new Response[1];
		call.start(new AsyncTaskListner()
		{
			public void onStartRequest()
			{
			}

			public void onCompleteRequest(Response r)
			{
				response[0] = r;
			}
		});
		// Pumps the main looper until the listener has run and throws an AssertionError after 20
		// seconds, so a request that never completes fails the test instead of hanging it.
		SdkTestSupport.waitFor(() -> response[0] != null);
		return response[0];
	}

	@Before
	public void setUp() throws Exception
	{
		// ensureStarted returns the running Backend, and reset puts its data back to the starting
		// set that the counts and ids in these tests depend on.
		backend = Backend.ensureStarted();
		backend.reset();
		// Waits for background work left over from an earlier test to stop, deletes
		// mimelor.sqlite, clears the singleton and binds it to this test's application.
		SdkTestSupport.freshApp();
	}

	private String signUp(final String password) throws Exception
	{
		// System.nanoTime makes each address new, so sign-up does not hit the taken-email error
		// 2002, which signUpRefusesATakenEmail provokes on purpose.
		final String email = "user" + System.nanoTime() + "@example.com";
		Response response = await(l -> manager.requestCreateUserAndSignIn(context, email, password, SUser.AccountType.EMAIL, "Ana", "Cruz",
				SUser.Gender.FEMALE, null, "0917", null, true, l));
		// This call both creates the user and signs in, so callers start out signed in.
		assertTrue(response.success);
		return email;
	}

	private Integer getCoupon(final int campaignId) throws Exception
	{
		// Syncs campaigns so the campaign is in the local store before a coupon is asked for; the
		// boolean result of the sync is not checked here.
		manager.updateCampaignsSynchronusly(context);
		Response response = await(l -> manager.requestCreateCouponSynchronously(context, campaignId, null, l));
		assertTrue(response.success);
		// The new coupon's id comes back as a string under couponId in the response's result map.
		return Integer.valueOf(response.result.get("couponId"));
	}

	@Test
	public void contentSyncBringsChangesAndExpiredIds() throws Exception
	{
		// Each sync returns true on success, and the lookups that follow are answered from what
		// these seven syncs stored.
		assertTrue(manager.updateLocationsSynchronusly(context));
		assertTrue(manager.updateCategoriesSynchronusly(context));
		assertTrue(manager.updateMerchantsSynchronusly(context));
		assertTrue(manager.updateCampaignsSynchronusly(context));
		assertTrue(manager.updateFeaturedCampaignsSynchronusly(context));
		assertTrue(manager.updateEventCampaignsSynchronusly(context));
		assertTrue(manager.updateAddressMatadaSynchronusly(context));
		// Counts from the backend's starting data: two active locations, and four outlets in total
		// across the two getOutletsBy calls.
		assertEquals(2, manager.getAllActiveLocations(context).size());
		assertEquals("Philippines", manager.getCountryById(context, 1).getName());
		assertEquals(4, manager.getOutletsBy(context, 1, 1).size() + manager.getOutletsBy(context, 2, 1).size());
		assertEquals("Twenty percent off suits", manager.getFeaturedCampaign(context, 1).getName());
		assertTrue(manager.getAllActiveCampaigns(context).stream().anyMatch(c -> c.getId() == 101));
		// Campaign 105 must be missing from the active list while 101 is present in it.
		assertFalse(manager.getAllActiveCampaigns(context).stream().anyMatch(c -> c.getId() == 105));
		assertEquals(1, manager.getEventCampaigns(context, 1).size());

		// Changes made on the backend after the first sync: a rename of 104 and an expiry of 102,
		// both of which the next campaign sync has to bring.
		backend.update("campaigns", 104, "name", "Coffee all day");
		backend.expire("campaigns", 102);
		assertTrue(manager.updateCampaignsSynchronusly(context));
		assertEquals("Coffee all day", manager.getCampaignById(context, 104).getName());
		assertFalse(manager.getAllActiveCampaigns(context).stream().anyMatch(c -> c.getId() == 102));

		// Organisers and venues are read back from the database after a restart.
		SdkTestSupport.resetClientManager();
		// resetClientManager nulls the singleton's object fields once background work has ended,
		// so these names cannot come from anything cached in memory.
		assertEquals("Central Atrium", manager.getVenueById(context, 401).getName());
		assertEquals("Hillside Events", manager.getOrganiserById(context, 502).getName());
	}

	@Test
	public void signInChecksThePassword() throws Exception
	{
		final String email = signUp("secret1");
		// signUp leaves the user signed in, so the session is ended before sign-in is tested.
		manager.signOut(context);
		Response wrong = await(l -> manager.requestSignIn(context, email, "wrong", l));
		assertFalse(wrong.success);
		// 2001 is the code for a wrong e-mail or password; contactTrackingAndServerDefaults shows
		// the server text that goes with it.
		assertEquals(Integer.valueOf(2001), wrong.error.errorCode);
		// A failed sign-in must not leave a session behind.
		assertFalse(manager.isSignedIn(context));

		Response right = await(l -> manager.requestSignIn(context, email, "secret1", l));
		assertTrue(right.success);
		assertEquals(email, manager.getEmail(context));
		// The name given at sign-up is returned with the session as first and last name joined by
		// a space.
		assertEquals("Ana Cruz", manager.getFullName(context));
	}

	@Test
	public void signUpRefusesATakenEmail() throws Exception
	{
		final String email = signUp("secret1");
		Response again = await(l -> manager.requestCreateUserAndSignIn(context, email, "other", SUser.AccountType.EMAIL, "B", "C",
				SUser.Gender.MALE, null, null, null, false, l));
		// A second sign-up with an already registered e-mail is answered with error code 2002.
		assertEquals(Integer.valueOf(2002), again.error.errorCode);
	}

	@Test
	public void profileAndPreferencesAreSaved() throws Exception
	{
		final String email = signUp("secret1");
		// Changes the password to secret2 together with the name, birth date (the epoch, Date(0)),
		// mobile number and membership id.
		assertTrue(await(l -> manager.requestUpdateUserProfile(context, "secret2", "Anna", "Santos", SUser.Gender.FEMALE, new Date(0), "0918",
				"M-77", l)).success);
		// Preferences are sent as a list of single-entry maps; here the only entry switches
		// COUPON_EXPIRY off.
		final ArrayList<HashMap<SUser.Preference, SUser.PreferenceStatus>> preferences = new ArrayList<HashMap<SUser.Preference, SUser.PreferenceStatus>>();
		HashMap<SUser.Preference, SUser.PreferenceStatus> off = new HashMap<SUser.Preference, SUser.PreferenceStatus>();
		off.put(SUser.Preference.COUPON_EXPIRY, SUser.PreferenceStatus.DISABLE);
		preferences.add(off);
		assertTrue(await(l -> manager.requestUpdateUserPreference(context, preferences, l)).success);
		// The local preference reflects the change as soon as the request succeeds, before any
		// sign-out.
		assertFalse(manager.isPreferenceEnable(context, SUser.Preference.COUPON_EXPIRY));

		manager.signOut(context);
		// Signing in again with the new password shows that both the password and the profile were
		// stored on the backend and not only on the device.
		assertTrue(await(l -> manager.requestSignIn(context, email, "secret2", l)).success);
		assertEquals("Anna Santos", manager.getFullName(context));
		assertEquals("M-77", manager.getMembershipId(context));
	}

	@Test
	public void followsAreSetAndReadBack() throws Exception
	{
		signUp("secret1");
		// getFollow returns the local follow record for merchant 2; its status is changed and it
		// is sent as a one-item list of changes.
		SFollow follow = manager.getFollow(context, 2, SFollow.Type.MERCHANT);
		follow.setStatus(SFollow.Status.FOLLOW);
		final ArrayList<SFollow> changes = new ArrayList<SFollow>(Collections.singletonList(follow));
		assertTrue(await(l -> manager.requestSetUserFollows(context, changes, l)).success);

		SdkTestSupport.resetClientManager();
		// With the cached fields cleared, updateUserFollow reloads follows from the backend;
		// merchant 1, which was never followed, reads UNFOLLOW.
		assertTrue(manager.updateUserFollow(context));
		assertEquals(SFollow.Status.FOLLOW, manager.getFollowStatus(context, SFollow.Type.MERCHANT, 2));
		assertEquals(SFollow.Status.UNFOLLOW, manager.getFollowStatus(context, SFollow.Type.MERCHANT, 1));
	}

	@Test
	public void forgottenPasswordIsResetWithTheMailedToken() throws Exception
	{
		final String email = signUp("secret1");
		manager.signOut(context);
		assertTrue(await(l -> manager.requestForgetPassword(context, email, l)).success);
		// The token is the last path segment of the reset link that the backend recorded when it
		// sent the mail.
		final String token = backend.lastResetLink.substring(backend.lastResetLink.lastIndexOf('/') + 1);
		assertTrue(await(l -> manager.requestResetPassword(context, token, "fresh1", l)).success);
		// A token works once: a second reset with the same token fails.
		assertFalse(await(l -> manager.requestResetPassword(context, token, "again", l)).success);
		assertTrue(await(l -> manager.requestSignIn(context, email, "fresh1", l)).success);
	}

	@Test
	public void freeCouponIsRedeemedWithTheMerchantCodeOnly() throws Exception
	{
		signUp("secret1");
		// Campaign 101 gives a free coupon, so getCoupon passes no payment method.
		final Integer couponId = getCoupon(101);
		assertEquals(SCoupon.CouponStatus.NEW, manager.getCouponById(context, couponId).getStatus());

		// A code other than the merchant's is refused with the invalid-redemption error, and the
		// coupon can still be redeemed afterwards.
		Response wrong = await(l -> manager.requestRedeemCoupon(context, couponId, "0000", new Date(), l));
		assertEquals(Integer.valueOf(SRequest.ERROR_CODE_INVALID_REDEEMPTION_CODE), wrong.error.errorCode);
		assertTrue(await(l -> manager.requestRedeemCoupon(context, couponId, "4522", new Date(), l)).success);
		assertEquals(SCoupon.CouponStatus.REDEEMED, manager.getCouponById(context, couponId).getStatus());
		// Redeeming the same coupon again is refused with the already-redeemed error.
		Response again = await(l -> manager.requestRedeemCoupon(context, couponId, "4522", new Date(), l));
		assertEquals(Integer.valueOf(SRequest.ERROR_CODE_COUPON_ALREADY_REDEEMED), again.error.errorCode);

		// Signing out leaves none of this user's coupons behind.
		manager.signOut(context);
		assertNull(manager.getCouponById(context, couponId));
		assertTrue(manager.getAllUsedCoupons(context).isEmpty());
	}

	@Test
	public void offlineRedemptionIsCheckedLocallyThenSent() throws Exception
	{
		signUp("secret1");
		final Integer couponId = getCoupon(104);
		// The current NetworkInfo is saved so it can be restored after Robolectric's shadow has
		// taken the network away.
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);

		// Offline, the code is checked on the device: a wrong code still gets the
		// invalid-redemption error, and the right one marks the coupon REDEEMED_OFFLINE.
		Response wrong = await(l -> manager.requestRedeemCoupon(context, couponId, "9999", new Date(), l));
		assertEquals(Integer.valueOf(SRequest.ERROR_CODE_INVALID_REDEEMPTION_CODE), wrong.error.errorCode);
		assertTrue(await(l -> manager.requestRedeemCoupon(context, couponId, "1234", new Date(), l)).success);
		assertEquals(SCoupon.CouponStatus.REDEEMED_OFFLINE, manager.getCouponById(context, couponId).getStatus());
		// With no network, the sync of offline redemptions returns false.
		assertFalse(manager.syncOfflineCouponsSynchronusly(context));

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Once the network is back, the sync sends the redemption and the status becomes REDEEMED;
		// the backend then refuses any further redemption.
		assertTrue(manager.syncOfflineCouponsSynchronusly(context));
		assertEquals(SCoupon.CouponStatus.REDEEMED, manager.getCouponById(context, couponId).getStatus());
		Response again = await(l -> manager.requestRedeemCoupon(context, couponId, "1234", new Date(), l));
		assertEquals(Integer.valueOf(SRequest.ERROR_CODE_COUPON_ALREADY_REDEEMED), again.error.errorCode);
	}

	@Test
	public void couponOfAnEndedCampaignLeavesTheNewList() throws Exception
	{
		signUp("secret1");
		final Integer couponId = getCoupon(106);
		// The campaign is ended on the backend after its coupon was taken, so the coupon sync has
		// to mark the coupon EXPIRED and drop it from the new list.
		backend.expire("campaigns", 106);
		assertTrue(manager.updateCouponsSynchronusly(context));
		assertEquals(SCoupon.CouponStatus.EXPIRED, manager.getCouponById(context, couponId).getStatus());
		assertTrue(manager.getAllNewCoupons(context).isEmpty());
	}

	@Test
	public void paidCampaignIsAnsweredUnpaid() throws Exception
	{
		signUp("secret1");
		manager.updateCampaignsSynchronusly(context);
		// Campaign 103 is paid: requesting it with PP is answered with the unpaid message, and no
		// coupon is stored locally.
		Response response = await(l -> manager.requestCreateCouponSynchronously(context, 103, SCampaign.PaymentMethod.PP, l));
		assertFalse(response.success);
		assertEquals("The payment was not completed.", response.error.errorMsg);
		assertTrue(manager.getAllCoupons(context).isEmpty());
	}

	@Test
	public void contactTrackingAndServerDefaults() throws Exception
	{
		// Counts are taken first so that each check looks for exactly one added entry and does not
		// depend on the lists' absolute sizes.
		int messages = backend.contactMessages.size(), tracked = backend.trackedActivities.size();
		assertTrue(await(l -> manager.requestContactUs(context, "Hi", "Ana", "ana@example.com", "Parking", "Where?", "0917", 1, l)).success);
		assertEquals(messages + 1, backend.contactMessages.size());
		// requestTrackActivity returns a boolean directly, unlike the listener-based calls.
		assertTrue(manager.requestTrackActivity(context, TrackActionType.SMS, TrackObjectType.CAMPAIGN, 101));
		assertEquals(tracked + 1, backend.trackedActivities.size());

		// Server defaults are empty on a fresh install until updateServerConfigrations fetches
		// them; error texts are among them, keyed ERROR_ plus the error code.
		assertNull(manager.getServerDefault(context, "FAQS_URL"));
		assertTrue(manager.updateServerConfigrations(context));
		assertNotNull(manager.getServerDefault(context, "FAQS_URL"));
		assertEquals("The e-mail or password is not correct.", manager.getServerDefault(context, "ERROR_2001"));
	}
}
