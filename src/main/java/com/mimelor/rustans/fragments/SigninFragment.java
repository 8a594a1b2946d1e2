/*
 * A sign-in screen offering email/password login, Facebook login, sign-up and a forgot-password
 * link. The email path runs attemptLogin, which validates the fields and calls requestSignIn. The
 * Facebook path runs signInWithFacebook to open or reuse a session, then requestFBMe to fetch the
 * profile, then attemptFacebookSignin to map gender and birthday and call
 * requestFacebookSignInSynchronously. Both paths report back through onStartRequest and
 * onCompleteRequest, and on success performPendingRequestedOperation either finishes the activity
 * or opens the home screen. The shared field mAuthTask guards both paths: while it is non-null, no
 * new attempt starts.
 */
package com.mimelor.rustans.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request.GraphUserCallback;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.OpenRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.internal.SessionTracker;
import com.facebook.internal.Utility;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.EasyTracker;
import com.mimelor.SRequest;
import com.mimelor.SRequest.AsyncTask;
import com.mimelor.SRequest.AsyncTaskListner;
import com.mimelor.model.SUser.Gender;
import com.mimelor.rustans.Constants;
import com.mimelor.rustans.Constants.MenuType;
import com.mimelor.rustans.R;
import com.mimelor.rustans.MimelorFragmentActivity;
import com.mimelor.rustans.MimelorHomeActivity;
import com.mimelor.rustans.MimelorSlidingBaseActivity;
import com.mimelor.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class SigninFragment extends MimelorFragment implements OnClickListener,
		AsyncTaskListner {
	/**
	 * Holds the running sign-in task. It is set by attemptLogin or attemptFacebookSignin and
	 * cleared in onCompleteRequest and onDestroy, so at most one sign-in runs at a time.
	 */
	private AsyncTask mAuthTask = null;
	private EditText mEmailView;
	private EditText mPasswordView;
	private String mEmail;
	private String mPassword;
	private Button mSignInBtn;
	private Button mFacebookSignInBtn;
	private Button mSignUpBtn;
	private Button mForgotPassBtn;
	/**
	 * Names, gender and date of birth are filled only by the Facebook path; attemptLogin resets
	 * just the two name fields to null.
	 */
	private String mFirstName;
	private String mLastName;
	private Gender mGender;
	private Date mDob;

	/**
	 * Both are set in signInWithFacebook; the session is also made the SDK's active session so
	 * requestFBMe and onActivityResult can reach it.
	 */
	private SessionTracker mSessionTracker = null;
	private Session mCurrentSession = null;

	public SigninFragment() {
		// Hands the sign-in layout resource to the base class.
		super(R.layout.sign_in);
	}

	@Override
	void initializeView() {
		mEmailView = (EditText) getView().findViewById(R.id.emailEditText);
		// A failure while colouring the root background is ignored and view setup continues.
		try {
			getView().getRootView().setBackgroundColor(
					getResources().getColor(R.color.asia_malls_general_bg));
		} catch (Exception e) {
		}
		mPasswordView = (EditText) getView().findViewById(R.id.passwordEditText);
		mSignInBtn = (Button) getView().findViewById(R.id.signinBtn);
		mFacebookSignInBtn = (Button) getView().findViewById(R.id.signinWithFacebookBtn);
		mSignUpBtn = (Button) getView().findViewById(R.id.signupBtn);
		mForgotPassBtn = (Button) getView().findViewById(R.id.forgotPasswordBtn);

		mSignInBtn.setOnClickListener(this);
		mFacebookSignInBtn.setOnClickListener(this);
		mSignUpBtn.setOnClickListener(this);

		mPasswordView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						boolean res = false;
						// Only IME_NULL (the Enter key) submits; any other action id returns false
						// so the default editor handling applies.
						if (id == EditorInfo.IME_NULL) {
							attemptLogin();
							res = true;
						}
						return res;
					}
				});

		mSignInBtn.setOnClickListener(this);
		mFacebookSignInBtn.setOnClickListener(this);
		mSignUpBtn.setOnClickListener(this);
		// The forgot-password button has its own listener, so onClick never sees it.
		mForgotPassBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MimelorFragmentActivity.fireFragmentIntent(getActivity(),
						ForgotPasswordFragment.class, null);
			}
		});

		TextView tv = ((TextView) getView().findViewById(
				R.id.releaseVerStrEditText));
		String releaseStr;
		// If the package lookup fails, the release label is left empty rather than stopping setup.
		try {
			PackageInfo pInfo;
			pInfo = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0);
			releaseStr = "Release " + pInfo.versionName;
			tv.setText(releaseStr);
		} catch (Exception e) {
			tv.setText("");
		}

	}

	@Override
	boolean shouldLoadDatabaseIfRequired() {
		return true;
	}

	/**
	 * Nothing is loaded or refreshed for this screen, so these hooks are empty and the update
	 * checks return false.
	 */
	@Override
	void loadContentInBackground() {
	}

	@Override
	void loadView() {
	}

	@Override
	boolean shouldUpdateContent() {
		return false;
	}

	@Override
	boolean updateContentInBackground() {
		return false;
	}

	@Override
	void refreshView() {
	}

	@Override
	public void onClick(View view) {
		// Both sign-in buttons log out of Facebook first, then start their own flow. Sign-up
		// proceeds only when the connectivity check returns true.
		if (view == mSignInBtn) {
			Utils.callFacebookLogout(getActivity());
			signinBtnCallback();
		} else if (view == mFacebookSignInBtn) {
			Utils.callFacebookLogout(getActivity());
			facebookSigninBtnCallback();
		} else if (view == mSignUpBtn) {
		    if (Utils.showInternetConnectionErrorIfnoInternet(getActivity()) == true) {
			    signUpBtnCallback();
		    }
		}
	}

	public void attemptLogin() {
		// Taps made while a sign-in is in flight are ignored.
		if (mAuthTask == null) {

		    boolean networkAvailable = Utils.showInternetConnectionErrorIfnoInternet(getActivity());
		    if (networkAvailable == false)
		    {
		    	return;
		    }
		    
			// Reset errors.
			mEmailView.setError(null);
			mPasswordView.setError(null);

			// Store values at the time of the login attempt.
			mEmail = mEmailView.getText().toString();
			mPassword = mPasswordView.getText().toString();
			mFirstName = null;
			mLastName = null;

			boolean cancel = false;
			View focusView = null;

			// Check for a valid password.
			if (TextUtils.isEmpty(mPassword)) {
				mPasswordView.setError("Required field");
				focusView = mPasswordView;
				cancel = true;
			} else if (mPassword.length() < 2) {
				mPasswordView.setError("Invalid Password");
				focusView = mPasswordView;
				cancel = true;
			}

			// Check for a valid email address.
			if (TextUtils.isEmpty(mEmail)) {
				mEmailView.setError("Required field");
				focusView = mEmailView;
				cancel = true;
			} else if (!mEmail.contains("@") || !mEmail.contains(".")) {
				mEmailView.setError("Invalid Email");
				focusView = mEmailView;
				cancel = true;
			}

			if (cancel) {
				// There was an error; don't attempt login and focus the first
				// form field with an error.
				focusView.requestFocus();
			} else {

			    // A second connectivity check runs here; the request is sent only when it returns
			    // true.
			    boolean showAlertIfNoInternet = Utils.showAlertIfNoInternet(getActivity());
			    if (showAlertIfNoInternet == true) {
    				hideKeyboard();
    
    				// This fragment is the listener, so the result arrives in onStartRequest and
    				// onCompleteRequest.
    				mAuthTask = getClientDataManager().requestSignIn(getActivity(),
    						mEmail, mPassword, this);
			    }
			}
		}
	}

	private void signinBtnCallback() {
		attemptLogin();
	}

	private void facebookSigninBtnCallback() {
	    if (Utils.showInternetConnectionErrorIfnoInternet(getActivity()) == true) {
	        signInWithFacebook();
	    }
	}

	private void signInWithFacebook() {
		System.out.println("signInWithFacebook()");

		// The tracker's status callback does nothing; the tracker is used here only to look up a
		// current session.
		mSessionTracker = new SessionTracker(getActivity().getBaseContext(),
				new StatusCallback() {
					@Override
					public void call(Session session, SessionState state,
							Exception exception) {

					}
				}, null, false);
		String applicationId = Utility
				.getMetadataApplicationId(getActivity().getBaseContext());
		mCurrentSession = mSessionTracker.getSession();
		// With no session, or a closed one, a fresh session is built using the application id from
		// the manifest metadata and made active.
		if (mCurrentSession == null || mCurrentSession.getState().isClosed()) {
			mSessionTracker.setSession(null);
			Session session = new Session.Builder(getActivity().getBaseContext())
					.setApplicationId(applicationId).build();
			Session.setActiveSession(session);
			mCurrentSession = session;
		}

		if (!mCurrentSession.isOpened()) {
			// Ask for username and password
			OpenRequest op = new Session.OpenRequest(this);

			if (op != null) {

				op.setDefaultAudience(SessionDefaultAudience.FRIENDS);
				// Email and birthday permissions are requested because requestFBMe reads those
				// profile fields.
				op.setPermissions(Arrays.asList("email", "user_birthday"));
				op.setCallback(new StatusCallback() {

					@Override
					public void call(Session session, SessionState state,
							Exception exception) {
						if (session.isOpened()) {
							requestFBMe();
						}
					}
				});

				// SSO_WITH_FALLBACK tries the installed Facebook app first and falls back to a web
				// login dialog.
				op.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
				mCurrentSession.openForRead(op);
			}

		} else {
			// For an already-open session, this request's result is ignored; its callback only
			// calls requestFBMe, which issues its own profile request.
			com.facebook.Request.newMeRequest(mCurrentSession,
					new GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							requestFBMe();
						}
					}).executeAsync();
		}

	}

	/**
	 * Reads the active session, shows a loading overlay and asks for the user's profile. The
	 * overlay is removed when the call completes, whether or not a user came back.
	 */
	private void requestFBMe() {
		final Session session = Session.getActiveSession();

		// refresh birth date and email
		if (session != null)
		{
			Utils.addLoadingView(getActivity());

			System.out.println("GraphUserCallback requesting me");
			com.facebook.Request.newMeRequest(session, new GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					System.out.println("GraphUserCallback.onCompleted");
					Utils.removeLoadingView();
					// With a null user, nothing happens beyond hiding the overlay.
					if (user != null)
					{
						// Prefers the "birthday_date" property and falls back to "birthday".
						String birthday = (String) response.getGraphObject()
								.getProperty("birthday_date");
						if (birthday == null)
							birthday = (String) response.getGraphObject()
									.getProperty("birthday");

						attemptFacebookSignin(
								(String) response.getGraphObject().getProperty(
										"email"), user.getFirstName(), user
										.getLastName(), (String) response
										.getGraphObject().getProperty("gender"),
								birthday);

					}
				}
			}).executeAsync();

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the login activity result so that openForRead can finish and its callback can
		// fire. This requires an active session to exist.
		Session.getActiveSession().onActivityResult(getActivity(), requestCode,
				resultCode, data);
	}

	@SuppressLint("SimpleDateFormat")
	private void attemptFacebookSignin(String email, String fName,
			String lName, String gender, String birthdayStr) {
		if (mAuthTask == null) {
			System.out
					.println("signInFacebook(String email, String fName, String lName)");
			// Any existing client sign-in is signed out before the Facebook sign-in starts.
			getClientDataManager().signOut(getActivity());

			// The attempt is rejected only when both email and first name are null; a null email
			// with a first name still proceeds.
			if (email == null && fName == null) {

				Toast.makeText(getActivity(), "Error:",
						Toast.LENGTH_SHORT).show();
			} else {
				mEmail = email;
				// The password field just mirrors the email; the request below does not take it.
				mPassword = email;
				mFirstName = fName;
				mLastName = lName;
				mGender = Gender.UNDEFINED;
				// Expects a date like "07/04/1990". Any other shape, such as "07/04" with no year,
				// fails to parse and sets mDob to null.
				String pattern = "MM/dd/yyyy";
				SimpleDateFormat formater = new SimpleDateFormat(pattern, Locale.getDefault());
				
				if (birthdayStr != null) {
					try {
						mDob  = formater.parse(birthdayStr);
					} catch (Exception e) {
						mDob = null;
					}
				}
				
				// "female" is tested before "male" because "female" contains "male". "Female" maps
				// to FEMALE, "male" to MALE, and anything else stays UNDEFINED.
				if (gender != null) {
					if (gender.toLowerCase(Locale.getDefault()).contains("female")) {
						mGender = Gender.FEMALE;
					} else if (gender.toLowerCase(Locale.getDefault()).contains("male")) {
						mGender = Gender.MALE;
					}
				}

				mAuthTask = getClientDataManager()
						.requestFacebookSignInSynchronously(this.getActivity(),
								mEmail, mFirstName, mLastName,
								mGender, mDob,
								null, this);
			}
		}
	}

	private void signUpBtnCallback() {
		MimelorFragmentActivity.fireFragmentIntent(getActivity(),
				SignUpTermsAndCondsFragment.class, getArguments());
	}

	/**
	 * Broadcasts the login change, then uses the arguments bundle to decide what happens next.
	 * When activity is non-null, pendingRequestedArguments must also be non-null.
	 */
	static public void performPendingRequestedOperation(Activity activity,
			Bundle pendingRequestedArguments) {
		if (activity != null) {
			
			Utils.broadcastLoginStateChanged(activity);
			
			Boolean closeAfterComplete = pendingRequestedArguments.getBoolean(
                                                  "CLOSE_AFTER_COMPLETE", false);

			if (closeAfterComplete) {
				
				// With REQUEST_RESULT set, the activity returns RESULT_OK along with its own
				// launching intent before it finishes.
				if (pendingRequestedArguments.getBoolean("REQUEST_RESULT", false)) {
				    Intent i = activity.getIntent();
				    activity.setResult(Activity.RESULT_OK, i);
				}
				activity.finish();
			} else {
				Constants.MenuType menuType = MenuType.detachFrom(
						pendingRequestedArguments, "PENDING_REQUESTED_MENUTYPE");
				// If no menu type is pending (NONE), the home screen opens on FEATURED.
				if (menuType != Constants.MenuType.NONE) {

					MimelorHomeActivity.fireHomeScreenIntent(activity, menuType,
							null);
				} else {
					MimelorHomeActivity.fireHomeScreenIntent(activity,
							MenuType.FEATURED, null);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancels any sign-in still running and clears the guard before the fragment goes away.
		if (mAuthTask != null) {
			mAuthTask.cancel(true);
			mAuthTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();

		// google analytics.
		try {
			// Analytics failures are swallowed so they cannot stop the screen from starting.
			EasyTracker.getTracker().sendView("Sign in");
		} catch (Exception e) {
		    // do nothing.
		}

		// The logo is hidden while this screen is visible and shown again in onStop.
		if (getActivity() instanceof MimelorSlidingBaseActivity) {
			((MimelorSlidingBaseActivity) getActivity())
					.setActionBarRustansLogoVisibility(false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (getActivity() instanceof MimelorSlidingBaseActivity) {
			((MimelorSlidingBaseActivity) getActivity())
					.setActionBarRustansLogoVisibility(true);
		}
	}

	@Override
	public void onStartRequest() {
		showLoadingView();
	}

	@Override
	public void onCompleteRequest(SRequest.Response result) {
		hideLoadingView();
		// Clearing the guard here lets a new attempt start. A null result or a failed one goes to
		// the alert dialog.
		mAuthTask = null;
		if (result != null && result.success) {
			performPendingRequestedOperation(getActivity(), getArguments());
		} else {
			Utils.showAlertDialog(getActivity(), result);
		}
	}

}
