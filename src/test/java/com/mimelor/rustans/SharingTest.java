package com.mimelor.rustans;

import static com.mimelor.rustans.AppTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.mimelor.SdkTestSupport;
import com.mimelor.rustans.fragments.EventDetailsFragment;
import com.mimelor.rustans.fragments.LocationFragment;
import com.mimelor.rustans.fragments.OfferDetailsFragment;
import com.mimelor.rustans.fragments.SigninFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class SharingTest
{
	private Backend backend;

	@Before
	public void setUp() throws Exception
	{
		backend = AppTestSupport.fresh();
		AppTestSupport.sync();
	}

	private static MimelorFragmentActivity screen(Class<? extends android.support.v4.app.Fragment> fragment, String key, int id) throws Exception
	{
		Bundle args = new Bundle();
		args.putInt(key, id);
		return AppTestSupport.open(fragment, args);
	}

	/** Picks an option of the "Share By" dialog; returns the share that it started. */
	private static ShadowActivity.IntentForResult share(Activity screen, int option) throws Exception
	{
		screen.findViewById(R.id.shareButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Share By", shadowOf(dialog).getTitle().toString());
		// Options are picked by position: 0 mail, 1 SMS, 2 Twitter, 3 WhatsApp, as the tests below
		// use them.
		shadowOf(dialog).clickOnItem(option);
		// settle lets the click's work start the share before the started intent is read.
		AppTestSupport.settle();
		return shadowOf(screen).getNextStartedActivityForResult();
	}

	/** The share app finishes, and the activity hands its result back. */
	private static void finish(Activity screen, ShadowActivity.IntentForResult share, int result) throws Exception
	{
		// receiveResult matches the share's intent to the request it was started with; the empty
		// Intent is the share app's reply.
		shadowOf(screen).receiveResult(share.intent, result, new Intent());
		AppTestSupport.settle();
	}

	private void waitTracked(String action, String object, int id) throws Exception
	{
		SdkTestSupport.waitFor(() -> {
			for (JsonObject tracked : new java.util.ArrayList<JsonObject>(backend.trackedActivities))
				if (tracked.get("actionType").getAsString().equals(action) && tracked.get("objectType").getAsString().equals(object)
						&& tracked.get("objectId").getAsInt() == id)
					return true;
			return false;
		});
	}

	@Test
	public void signedOutShareAsksToSignInFirst() throws Exception
	{
		MimelorFragmentActivity offer = screen(OfferDetailsFragment.class, "CAMPAIGN_ID", 101);
		AppTestSupport.waitForText(offer, "Take 20% off");
		offer.findViewById(R.id.shareButton).performClick();
		// Signed out, the share button starts the sign-in screen instead of the dialog; fclass
		// names the fragment the started activity shows.
		assertEquals(SigninFragment.class.getName(), shadowOf(offer).getNextStartedActivityForResult().intent.getStringExtra("fclass"));
	}

	@Test
	public void offerSharedByMailAndFacebookIsTracked() throws Exception
	{
		AppTestSupport.signedIn("pass123");
		MimelorFragmentActivity offer = screen(OfferDetailsFragment.class, "CAMPAIGN_ID", 101);
		AppTestSupport.waitForText(offer, "Take 20% off");
		ShadowActivity.IntentForResult mail = share(offer, 0);
		assertEquals(Intent.ACTION_SEND, mail.intent.getAction());
		assertEquals("Twenty percent off suits", mail.intent.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail text carries a link to the offer's page, ending in /pages/offer-101.
		assertTrue(mail.intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("/pages/offer-101"));
		finish(offer, mail, Activity.RESULT_OK);
		// A mail share that finished with RESULT_OK is tracked as action EMAIL on object type
		// CAMPAIGN with the campaign id.
		waitTracked("EMAIL", "CAMPAIGN", 101);

		// Facebook has its own button rather than a dialog option; its intent carries the offer's
		// title under "name".
		offer.findViewById(R.id.facebookButton).performClick();
		ShadowActivity.IntentForResult facebook = shadowOf(offer).getNextStartedActivityForResult();
		assertEquals("Twenty percent off suits", facebook.intent.getStringExtra("name"));
		finish(offer, facebook, Activity.RESULT_OK);
		waitTracked("FB", "CAMPAIGN", 101);
	}

	@Test
	public void twitterShareIsTrackedAndACancelledWhatsAppShareIsNot() throws Exception
	{
		// Registers a Twitter app for text/plain ACTION_SEND, so the Twitter option resolves to a
		// component in that package.
		ResolveInfo twitter = new ResolveInfo();
		twitter.activityInfo = new ActivityInfo();
		twitter.activityInfo.name = "com.twitter.android.composer.ComposerActivity";
		twitter.activityInfo.packageName = "com.twitter.android";
		twitter.activityInfo.applicationInfo = new ApplicationInfo();
		twitter.activityInfo.applicationInfo.packageName = "com.twitter.android";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);

		AppTestSupport.signedIn("pass123");
		MimelorFragmentActivity event = screen(EventDetailsFragment.class, "EVENT_ID", 302);
		AppTestSupport.waitForText(event, "Three days of gardens");
		ShadowActivity.IntentForResult tweet = share(event, 2);
		assertEquals("com.twitter.android", tweet.intent.getComponent().getPackageName());
		assertTrue(tweet.intent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Flower Show"));
		finish(event, tweet, Activity.RESULT_OK);
		// Events are tracked with object type EVENT_CAMPAIGN and the event id.
		waitTracked("TWITTER", "EVENT_CAMPAIGN", 302);

		// The count so far, to check that the cancelled share adds nothing.
		int tracked = backend.trackedActivities.size();
		ShadowActivity.IntentForResult whatsApp = share(event, 3);
		// The WhatsApp share wraps an intent aimed at package com.whatsapp under EXTRA_INTENT.
		assertEquals("com.whatsapp", ((Intent) whatsApp.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
		finish(event, whatsApp, Activity.RESULT_CANCELED);
		// No event marks that nothing was tracked, so a fixed pause gives a late tracking call
		// time to show in the count.
		Thread.sleep(300);
		assertEquals(tracked, backend.trackedActivities.size());
	}

	@Test
	public void mallSharedBySmsIsTrackedAsAnSms() throws Exception
	{
		AppTestSupport.signedIn("pass123");
		// Mall 2 is Hillside Centre; it is made the current mall before its page opens.
		LocationSelectFragment.setCurrentLocation(context, 2);
		MimelorFragmentActivity mall = AppTestSupport.open(LocationFragment.class, null);
		AppTestSupport.waitForText(mall, "A garden mall");
		ShadowActivity.IntentForResult sms = share(mall, 1);
		// The SMS share uses an sms: URI with no number and puts the text in sms_body.
		assertEquals("sms:", sms.intent.getData().toString());
		assertTrue(sms.intent.getStringExtra("sms_body").startsWith("Hillside Centre"));
		finish(mall, sms, Activity.RESULT_OK);
		// A mall's SMS share is tracked as SMS on object type LOCATION with the mall id.
		waitTracked("SMS", "LOCATION", 2);
	}
}
