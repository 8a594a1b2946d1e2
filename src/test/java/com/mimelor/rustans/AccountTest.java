/*
 * Works the account screens through their views: sign-in and sign-out from the home screen's right
 * menu, Facebook sign-in, sign-up behind the terms page, the forgotten-password mail link, profile
 * editing, follows and alert preferences. Each test starts from AppTestSupport.fresh(), which
 * hands back the Backend whose recorded reset link the password test opens. Clicks start requests
 * whose answers come back on the main looper, so the tests wait with SdkTestSupport.waitFor on the
 * client's state or on the latest alert dialog instead of asserting right after a click. The
 * SClientManager singleton is where the tests read what the screens did: session, profile, follow
 * list and preferences.
 */
package com.mimelor.rustans;

import static com.mimelor.rustans.AppTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.mimelor.SClientManager;
import com.mimelor.SdkTestSupport;
import com.mimelor.model.SFollow;
import com.mimelor.model.SUser;
import com.mimelor.rustans.fragments.EditProfileFragment;
import com.mimelor.rustans.fragments.FollowFragment;
import com.mimelor.rustans.fragments.ForgotPasswordFragment;
import com.mimelor.rustans.fragments.OfferDetailsFragment;
import com.mimelor.rustans.fragments.ResetPasswordFragment;
import com.mimelor.rustans.fragments.SettingsFragment;
import com.mimelor.rustans.fragments.SignUpFragment;
import com.mimelor.rustans.fragments.SignUpTermsAndCondsFragment;
import com.mimelor.rustans.fragments.SigninFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AccountTest
{
	private final SClientManager manager = SClientManager.getInstance();
	private Backend backend;

	@Before
	public void setUp() throws Exception
	{
		backend = AppTestSupport.fresh();
	}

	/** The right menu's sign-in page of the home screen, as a fresh install opens it. */
	private static MimelorHomeActivity signInPage() throws Exception
	{
		// The sign-in page is reached by opening the right menu and clicking its Sign In row.
		MimelorHomeActivity home = AppTestSupport.home();
		home.findViewById(R.id.actionbar_right_menu_btn).performClick();
		AppTestSupport.clickRow(home, R.id.rightMenuListView, "Sign In");
		return home;
	}

	@Test
	public void signInFromTheRightMenuThenSignOut() throws Exception
	{
		String email = AppTestSupport.account("pass123");
		MimelorHomeActivity home = AppTestSupport.home();
		home.findViewById(R.id.actionbar_right_menu_btn).performClick();
		AppTestSupport.settle();
		// While signed out, the menu has no Sign out row.
		assertTrue(AppTestSupport.findText(home.findViewById(R.id.rightMenuListView), "Sign out") == null);
		AppTestSupport.clickRow(home, R.id.rightMenuListView, "Sign In");

		home.findViewById(R.id.signinBtn).performClick();
		// Submitting the empty form is stopped on the screen itself, with Required field set as
		// the error on the e-mail field.
		assertEquals("Required field", ((TextView) home.findViewById(R.id.emailEditText)).getError().toString());
		AppTestSupport.signInOn(home, email, "wrong1");
		// The wrong password is answered asynchronously and shown as an alert carrying the
		// server's text for that error.
		SdkTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("The e-mail or password is not correct.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(manager.isSignedIn(context));

		AppTestSupport.signInOn(home, email, "pass123");
		// Success is checked through the client's session, not through the UI.
		SdkTestSupport.waitFor(() -> manager.isSignedIn(context));
		home.findViewById(R.id.actionbar_right_menu_btn).performClick();
		AppTestSupport.clickRow(home, R.id.rightMenuListView, "Sign out");
		// Sign-out takes effect at once: isSignedIn is false right after the click, with no wait.
		assertFalse(manager.isSignedIn(context));
		home.findViewById(R.id.actionbar_right_menu_btn).performClick();
		AppTestSupport.settle();
		assertNull(AppTestSupport.findText(home.findViewById(R.id.rightMenuListView), "Sign out"));
		// When reopened, the menu offers Sign In again and no longer offers Sign out.
		assertNotNull(AppTestSupport.findText(home.findViewById(R.id.rightMenuListView), "Sign In"));
	}

	@Test
	public void facebookSignInCreatesThenSignsInTheAccount() throws Exception
	{
		MimelorFragmentActivity signin = AppTestSupport.open(SigninFragment.class, null);
		signin.findViewById(R.id.signinWithFacebookBtn).performClick();
		SdkTestSupport.waitFor(() -> manager.isSignedIn(context));
		// The e-mail, FB account type and name come from the Facebook login; the test types
		// nothing.
		assertEquals("fb.shopper@example.com", manager.getEmail(context));
		assertEquals(SUser.AccountType.FB, manager.getAccountType(context));
		assertEquals("Faye Booker", manager.getFullName(context));
	}

	@Test
	public void signUpAcceptsTheTermsThenCreatesTheAccount() throws Exception
	{
		MimelorHomeActivity home = signInPage();
		home.findViewById(R.id.signupBtn).performClick();
		MimelorFragmentActivity terms = AppTestSupport.openNext(home, SignUpTermsAndCondsFragment.class);
		// Sign-up first shows the terms page, whose web view loads a URL ending in /pages/terms;
		// its right action-bar button moves on to the form.
		assertTrue(shadowOf((android.webkit.WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("/pages/terms"));
		terms.findViewById(R.id.actionbar_right_menu_btn).performClick();
		MimelorFragmentActivity form = AppTestSupport.openNext(terms, SignUpFragment.class);
		// A new address on each run, so the backend never reports it as taken.
		String email = "new" + System.nanoTime() + "@example.com";
		((TextView) form.findViewById(R.id.emailEditText)).setText(email);
		((TextView) form.findViewById(R.id.passwordEditText)).setText("secret9");
		((TextView) form.findViewById(R.id.confirmPasswordEditText)).setText("secret9");
		((TextView) form.findViewById(R.id.firstNameEditText)).setText("Lia");
		form.findViewById(R.id.submitBtn).performClick();
		// With the last name left empty, the submit is stopped and the last-name field shows
		// Required field.
		assertEquals("Required field", ((TextView) form.findViewById(R.id.lastNameEditText)).getError().toString());

		((TextView) form.findViewById(R.id.lastNameEditText)).setText("Tan");
		form.findViewById(R.id.submitBtn).performClick();
		SdkTestSupport.waitFor(() -> manager.isSignedIn(context));
		assertEquals(email, manager.getEmail(context));
	}

	@Test
	public void forgottenPasswordIsResetFromTheMailedLink() throws Exception
	{
		final String email = AppTestSupport.account("pass123");
		MimelorHomeActivity home = signInPage();
		home.findViewById(R.id.forgotPasswordBtn).performClick();
		MimelorFragmentActivity forgot = AppTestSupport.openNext(home, ForgotPasswordFragment.class);
		((TextView) forgot.findViewById(R.id.emailEditText)).setText(email);
		forgot.findViewById(R.id.resetBtn).performClick();
		// Two waits: one for the backend to record a non-empty reset link, and one for the
		// confirmation alert.
		SdkTestSupport.waitFor(() -> backend.lastResetLink != null && backend.lastResetLink.length() > 0);
		SdkTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("We have sent you an e-mail to reset your password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Opening the mailed link as a VIEW intent has to land on the reset-password screen.
		MimelorFragmentActivity reset = AppTestSupport.open(new Intent(Intent.ACTION_VIEW, Uri.parse(backend.lastResetLink)));
		assertEquals(ResetPasswordFragment.class, AppTestSupport.fragmentOf(reset).getClass());
		// A class that is none of the app's screens opens nothing.
		assertNull(AppTestSupport.fragmentOf(AppTestSupport.open(new Intent(Intent.ACTION_VIEW, Uri.parse(backend.lastResetLink)).putExtra("fclass", "java.lang.String"))));
		((TextView) reset.findViewById(R.id.passwordEditText)).setText("fresh12");
		((TextView) reset.findViewById(R.id.confirmPasswordEditText)).setText("fresh12");
		reset.findViewById(R.id.resetBtn).performClick();
		SdkTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Your password is changed"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle();
		// Confirming the success alert finishes the reset screen.
		assertTrue(reset.isFinishing());

		MimelorFragmentActivity again = AppTestSupport.open(SigninFragment.class, null);
		// The new password then works for a normal sign-in.
		AppTestSupport.signInOn(again, email, "fresh12");
		SdkTestSupport.waitFor(() -> manager.isSignedIn(context));
	}

	@Test
	public void editedProfileIsSavedAndShownAfterARestart() throws Exception
	{
		// The signed-in user's first name, Rosa, is expected in the profile form once its data has
		// loaded.
		AppTestSupport.sync();
		AppTestSupport.signedIn("pass123");
		MimelorFragmentActivity profile = AppTestSupport.open(EditProfileFragment.class, null);
		AppTestSupport.waitForText(profile, "Rosa");
		((TextView) profile.findViewById(R.id.firstNameEditText)).setText("Rosalind");
		((TextView) profile.findViewById(R.id.mobileEditText)).setText("0999");
		profile.findViewById(R.id.submitBtn).performClick();
		SdkTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Your profile is saved.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

		// With the singleton's fields cleared, the reopened form cannot be showing values kept in
		// memory.
		SdkTestSupport.resetClientManager();
		MimelorFragmentActivity again = AppTestSupport.open(EditProfileFragment.class, null);
		AppTestSupport.waitForText(again, "Rosalind");
		AppTestSupport.waitForText(again, "0999");
	}

	@Test
	public void followsFromAnOfferComeBackInSettings() throws Exception
	{
		AppTestSupport.sync();
		AppTestSupport.signedIn("pass123");
		Bundle args = new Bundle();
		args.putInt("CAMPAIGN_ID", 101);
		// The offer screen takes the campaign id as its CAMPAIGN_ID argument; its text confirms
		// that campaign 101 has loaded.
		MimelorFragmentActivity offer = AppTestSupport.open(OfferDetailsFragment.class, args);
		AppTestSupport.waitForText(offer, "Take 20% off");
		offer.findViewById(R.id.followButton).performClick();
		MimelorFragmentActivity follow = AppTestSupport.openNext(offer, FollowFragment.class);
		// The checkbox adds one follow; once the container shows two rows, clicking the second row
		// adds a second follow.
		follow.findViewById(R.id.checkBoxfollow).performClick();
		SdkTestSupport.waitFor(() -> manager.getFollowList(context) != null && manager.getFollowList(context).size() == 1);
		AppTestSupport.settle();
		final android.view.ViewGroup outlets = (android.view.ViewGroup) follow.findViewById(R.id.followContainer);
		SdkTestSupport.waitFor(() -> outlets.getChildCount() == 2);
		outlets.getChildAt(1).performClick();
		SdkTestSupport.waitFor(() -> manager.getFollowList(context).size() == 2);

		// Settings lists both follows; clicking the first row removes one, and Unfollow all
		// removes the rest.
		MimelorFragmentActivity settings = AppTestSupport.open(SettingsFragment.class, null);
		final android.view.ViewGroup follows = (android.view.ViewGroup) settings.findViewById(R.id.followContainer);
		SdkTestSupport.waitFor(() -> follows.getChildCount() == 2);
		follows.getChildAt(0).performClick();
		SdkTestSupport.waitFor(() -> manager.getFollowList(context).size() == 1);
		AppTestSupport.settle();
		settings.findViewById(R.id.unFollowAllBtn).performClick();
		SdkTestSupport.waitFor(() -> manager.getFollowList(context).isEmpty());
	}

	@Test
	public void settingsSaveTheAlertPreferences() throws Exception
	{
		String email = AppTestSupport.signedIn("pass123");
		MimelorFragmentActivity settings = AppTestSupport.open(SettingsFragment.class, null);
		CheckedTextView featured = (CheckedTextView) settings.findViewById(R.id.checkBoxFeatureAlerts);
		CheckedTextView expiry = (CheckedTextView) settings.findViewById(R.id.checkBoxCouponExpiryAlerts);
		// Each preference's starting state is read first, so the test checks that a click flips
		// it, whatever value it started with.
		boolean wasFeatured = manager.isPreferenceEnable(context, SUser.Preference.FEATURED_ALERT);
		featured.performClick();
		SdkTestSupport.waitFor(() -> manager.isPreferenceEnable(context, SUser.Preference.FEATURED_ALERT) != wasFeatured);
		AppTestSupport.settle();
		boolean wasExpiry = manager.isPreferenceEnable(context, SUser.Preference.COUPON_EXPIRY);
		expiry.performClick();
		SdkTestSupport.waitFor(() -> manager.isPreferenceEnable(context, SUser.Preference.COUPON_EXPIRY) != wasExpiry);

		// Both choices come back after signing out and in again.
		manager.signOut(context);
		// A one-element holder that AppTestSupport.listener fills when the sign-in completes; the
		// test waits for it but does not check its value.
		final Boolean[] done = new Boolean[1];
		manager.requestSignIn(context, email, "pass123", AppTestSupport.listener(done));
		SdkTestSupport.waitFor(() -> done[0] != null);
		MimelorFragmentActivity again = AppTestSupport.open(SettingsFragment.class, null);
		assertEquals(!wasFeatured, again.findViewById(R.id.checkBoxFeatureAlerts).isSelected());
		assertEquals(!wasExpiry, again.findViewById(R.id.checkBoxCouponExpiryAlerts).isSelected());
	}
}
