/*
 * Collects registration details from a form, checks them locally and sends one
 * create-user-and-sign-in request. The date of birth passes through three formats: the picker
 * builds "dd-MM-yyyy", the field shows "dd MMM yyyy", and attemptSignUp rewrites it as
 * "yyyy-MM-dd" before requestSignUp parses it into a Date. The submit button calls attemptSignUp,
 * which validates the fields and, if the device is online, calls requestSignUp. The request
 * reports back through onStartRequest and onCompleteRequest. mAuthTask holds the running request,
 * so further taps do nothing until completion clears it, and onDestroy cancels it.
 */
package com.mimelor.rustans.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.mimelor.SRequest;
import com.mimelor.model.SUser;
import com.mimelor.rustans.R;
import com.mimelor.utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SignUpFragment extends MimelorFragment implements
		View.OnClickListener, SRequest.AsyncTaskListner {

	// UI references.
	EditText mEmailView, mPasswordView, mConfirmPasswordView, mMobileView;
	EditText mFirstNameView, mLastNameView;
	TextView mDOBTextView, mGenderView, mFSPCardNumberTextView;
	LinearLayout mFSPMemberWrapper, cardNumberWrapper;
	CheckBox mFSPMember, mAgree;
	Button mSubmitBtn;

	/**
	 * Snapshots of the field text taken by attemptSignUp; requestSignUp reads these instead of the
	 * views, except for the card number and the two checkboxes, which it reads directly.
	 */
	String mEmail, mPassword, mConfirmPassword, mMobile, mDOB, mGender,
			mFSPCardNumber;
	String mFirstName, mLastName;

	/**
	 * Non-null while a sign-up request is in flight; attemptSignUp returns early while it is set,
	 * and onCompleteRequest and onDestroy set it back to null.
	 */
	SRequest.AsyncTask mAuthTask = null;

	public SignUpFragment() {
		super(R.layout.sign_up);
	}

	@Override
	void initializeView() {

		mEmailView = (EditText) getView().findViewById(R.id.emailEditText);

		// A failure to set the background colour is swallowed so the rest of the view setup still
		// runs.
		try {
			getView()
					.getRootView()
					.setBackgroundColor(
							getResources().getColor(R.color.asia_malls_general_bg));
		} catch (Exception e) {
		}

		mPasswordView = (EditText) getView()
				.findViewById(R.id.passwordEditText);
		mConfirmPasswordView = (EditText) getView().findViewById(
				R.id.confirmPasswordEditText);

		mFirstNameView = (EditText) getView().findViewById(
				R.id.firstNameEditText);
		mLastNameView = (EditText) getView().findViewById(R.id.lastNameEditText);
		mMobileView = (EditText) getView().findViewById(R.id.mobileEditText);
		mGenderView = (TextView) getView().findViewById(R.id.genderEditText);
		mDOBTextView = (TextView) getView()
				.findViewById(R.id.dateOfBirthEditText);

		mSubmitBtn = (Button) getView().findViewById(R.id.submitBtn);

		mFSPCardNumberTextView = (TextView) getView().findViewById(
				R.id.cardNumberEditText);
		cardNumberWrapper = (LinearLayout) getView().findViewById(
				R.id.cardNumberWrapper);

		mFSPMemberWrapper = (LinearLayout) getView().findViewById(
				R.id.fspMemberCheckBoxWrapper);
		mFSPMember = (CheckBox) getView().findViewById(R.id.fspMemberCheckBox);
		mAgree = (CheckBox) getView().findViewById(R.id.agreeCheckBox);

		mDOBTextView.setClickable(true);
		// With TYPE_NULL the field takes no typed input; its text is set by the date picker below.
		mDOBTextView.setInputType(InputType.TYPE_NULL);
		mDOBTextView.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("NewApi")
			@Override
			public void onClick(View view) {

				// The picker opens at 1 January 1980; months are zero-based, so 0 means January.
				DatePickerDialog dpd = new DatePickerDialog(getActivity(),
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker vi, int year,
									int monthOfYear, int dayOfMonth) {
								// monthOfYear is zero-based, hence the +1: picking 5 March 1990
								// gives monthOfYear 2 and the string "05-03-1990".
								String str = String.format(Locale.getDefault(),
										"%02d-%02d-%04d", dayOfMonth,
										monthOfYear + 1, year);

								String strFormated = null;
								try {
									/*
									 * Show the date to the user in "dd MMM yyyy"
									 * format (e.g. "23 Jan 2014").
									 */
									DateFormat formatter = new SimpleDateFormat(
											"dd-MM-yyyy", Locale.getDefault());
									Date dob = (Date) formatter.parse(str);

									DateFormat formatter1 = new SimpleDateFormat(
											"dd MMM yyyy", Locale.getDefault());
									// The example "05-03-1990" becomes "05 Mar 1990", with the
									// month name taken from the default locale; attemptSignUp
									// parses this same pattern back, so the two patterns must stay
									// in step.
									strFormated = formatter1.format(dob);
								} catch (ParseException e) {
									e.printStackTrace();
								}

								// If the round trip fails, the raw "dd-MM-yyyy" string is shown
								// instead.
								mDOBTextView
										.setText((strFormated != null) ? strFormated
												: str);
							}
						}, 1980, 0, 1);

				try {
					// setMaxDate is only called from Honeycomb on, so older devices get no upper
					// limit; any error here is ignored and the dialog still shows.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						DatePicker dp = dpd.getDatePicker();

						// Users must be at least 13 years old.
						Calendar cal = Calendar.getInstance();
						// Subtracting 13 years from now makes the latest selectable birthday
						// exactly 13 years before today.
						cal.add(Calendar.YEAR, -13);

						dp.setMaxDate(cal.getTimeInMillis());
					}
				} catch (Exception e) {
				}
				;

				dpd.show();
			}
		});

		mSubmitBtn.setOnClickListener(this);

		mGenderView.setClickable(true);
		mGenderView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				hideKeyboard();

				// The two buttons write the literal text "Male" or "Female"; requestSignUp maps
				// that text to SUser.Gender, so these words must keep matching its checks.
				AlertDialog.Builder ab = new AlertDialog.Builder(getActivity())
						.setTitle("Select Gender").setPositiveButton("Male",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										mGenderView.setText("Male");
									}
								}).setNegativeButton("Female",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										mGenderView.setText("Female");
									}
								});

				ab.show();
			}
		});

		// The wrapper and its label toggle the checkbox by hand, while the checkbox's own change
		// listener keeps the card number row shown or hidden.
		mFSPMemberWrapper.setOnClickListener(clickCheckBoxMember);
		mFSPMember.setOnCheckedChangeListener(memberCheckedChange);

		((TextView) getView().findViewById(R.id.fspMemberCheckBoxlabel))
				.setOnClickListener(clickCheckBoxMember);
		((TextView) getView().findViewById(R.id.agreeCheckBoxLabel))
				.setOnClickListener(clickCheckBoxAgree);

		((LinearLayout) getView().findViewById(R.id.agreeCheckBoxWrapper))
				.setOnClickListener(clickCheckBoxAgree);

		// Shows the action bar title image if the hosting activity has one; a missing view or any
		// error is ignored.
		int imageId = R.id.actionBarTitleImageView;
		try {
			ImageView acImageView = (ImageView) this.getActivity().findViewById(
					imageId);

			if (acImageView != null) {
				acImageView.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
		}
	}

	@Override
	boolean shouldLoadDatabaseIfRequired() {
		return true;
	}

	@Override
	void loadView() {
	}

	@Override
	void loadContentInBackground() {
	}

	@Override
	void refreshView() {
	}

	@Override
	boolean shouldUpdateContent() {
		return false;
	}

	@Override
	boolean updateContentInBackground() {
		return false;
	}

	/**
	 * Validates the form and, when every check passes and the device is online, hands off to
	 * requestSignUp; otherwise it marks the failing fields and focuses one of them.
	 */
	void attemptSignUp() {
		if (mAuthTask != null) {
			return;
		}

		// Reset errors.
		mEmailView.setError(null);
		mPasswordView.setError(null);
		mConfirmPasswordView.setError(null);

		mFirstNameView.setError(null);
		mLastNameView.setError(null);

		// Store values at the time of the signup attempt.
		mEmail = mEmailView.getText().toString();
		mPassword = mPasswordView.getText().toString();
		mConfirmPassword = mConfirmPasswordView.getText().toString();

		mFirstName = mFirstNameView.getText().toString();
		mLastName = mLastNameView.getText().toString();
		mMobile = mMobileView.getText().toString();
		mGender = mGenderView.getText().toString();
		mDOB = mDOBTextView.getText().toString();
		mFSPCardNumber = mFSPCardNumberTextView.getText().toString();

		String strFormated = null;
		// Converts the displayed "dd MMM yyyy" date into "yyyy-MM-dd" for requestSignUp, so "05
		// Mar 1990" becomes "1990-03-05". An empty field skips this step, and a parse failure
		// leaves mDOB as it was shown.
		if (mDOB != null && mDOB.length() > 0) {
			try {
				DateFormat formatter = new SimpleDateFormat("dd MMM yyyy",
						Locale.getDefault());
				Date dob = (Date) formatter.parse(mDOB);

				DateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd",
						Locale.getDefault());
				strFormated = formatter1.format(dob);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		if (strFormated != null)
			mDOB = strFormated;

		// Each failing check sets its own error, but focusView is overwritten in the order last
		// name, first name, password, email. The focused field is therefore the failing one
		// checked last: with a blank first name and a bad email, the email field gets focus.
		boolean cancel = false;
		View focusView = null;

		// Check for the required name fields.
		if (TextUtils.isEmpty(mLastName)) {
			mLastNameView.setError("Required field");
			focusView = mLastNameView;
			cancel = true;
		}
		if (TextUtils.isEmpty(mFirstName)) {
			mFirstNameView.setError("Required field");
			focusView = mFirstNameView;
			cancel = true;
		}

		// Check for a valid password, if the user entered one.
		if (TextUtils.isEmpty(mPassword)) {
			mPasswordView.setError("Required field");
			focusView = mPasswordView;
			cancel = true;
		} else if (mPassword.length() < 4 || !mPassword.equals(mConfirmPassword)) {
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
			// There was an error; don't attempt sign up and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// When the internet check returns false the attempt ends with mAuthTask still null, so
			// the user can submit again.
			if (!Utils.showAlertIfNoInternet(this.getActivity())) {
				return;
			}

			hideKeyboard();
			requestSignUp();
		}
	}

	/**
	 * Request sign up
	 */
	void requestSignUp() {
		// An empty or unparsable mDOB leaves date null, and the request is sent with that null.
		Date date = null;
		try {
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",
					Locale.getDefault());
			date = (Date) formatter.parse(mDOB);
		} catch (Exception exception) {
		}

		SUser.Gender sGender = SUser.Gender.UNDEFINED;
		// "female" is tested first because it contains "male"; any other text, including an empty
		// field, stays UNDEFINED.
		if (mGender.toLowerCase(Locale.getDefault()).contains("female")) {
			sGender = SUser.Gender.FEMALE;
		} else if (mGender.toLowerCase(Locale.getDefault()).contains("male")) {
			sGender = SUser.Gender.MALE;
		}

		// The agree checkbox sets the email-notification flag of the request.
		boolean acceptEmailNotifications = false;
		if (mAgree.isChecked()) {
			acceptEmailNotifications = true;
		}

		// The card number is sent only when the member box is ticked; otherwise an empty string
		// goes as the membership id.
		String membershipId = "";
		if (mFSPMember.isChecked()) {
			membershipId = mFSPCardNumberTextView.getText().toString();
		}

		// The listener is this fragment, so progress and the result arrive in onStartRequest and
		// onCompleteRequest.
		mAuthTask = getClientDataManager().requestCreateUserAndSignIn(getActivity(), mEmail, mPassword, SUser.AccountType.EMAIL,
										 mFirstName, mLastName, sGender, date, mMobile, membershipId, acceptEmailNotifications, this);
	}

	@Override
	public void onClick(View v) {
		if (v == mSubmitBtn) {
			attemptSignUp();
		}
	}

	@Override
	public void onDestroy() {
		// An outstanding request is cancelled, with interruption allowed, before the fragment goes
		// away.
		if (mAuthTask != null) {
			mAuthTask.cancel(true);
			mAuthTask = null;
		}

		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// Analytics errors are swallowed so the screen still starts.
			EasyTracker.getTracker().sendView("Sign up");
		} catch (Exception e) {
		}
	}

	@Override
	public void onStartRequest() {
		showLoadingView();
	}

	@Override
	public void onCompleteRequest(SRequest.Response response) {
		hideLoadingView();
		// Clearing the task here lets the user try again after a failed request.
		mAuthTask = null;

		// On success, SigninFragment.performPendingRequestedOperation runs with this fragment's
		// arguments; a null response or a failure goes to Utils.showAlertDialog.
		if (response != null && response.success) {
			SigninFragment.performPendingRequestedOperation(getActivity(), getArguments());
		} else {
			Utils.showAlertDialog(this.getActivity(), response);
		}
	}

	/*
	 * ----------------------------------------------------------------------------------------
	 * Listeners etc...
	 *
	 * ----------------------------------------------------------------------------------------
	 */

	private View.OnClickListener clickCheckBoxMember = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Flips the checkbox and the card row's visibility together; setChecked also fires
			// memberCheckedChange, which sets the same visibility.
			if (mFSPMember.isChecked()) {
				mFSPMember.setChecked(false);
				cardNumberWrapper.setVisibility(View.GONE);
			} else {
				mFSPMember.setChecked(true);
				cardNumberWrapper.setVisibility(View.VISIBLE);
			}
		}
	};

	// Show the card number field only for members.
	private CompoundButton.OnCheckedChangeListener memberCheckedChange = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (mFSPMember.isChecked()) {
				cardNumberWrapper.setVisibility(View.VISIBLE);
			} else {
				cardNumberWrapper.setVisibility(View.GONE);
			}
		}
	};

	private View.OnClickListener clickCheckBoxAgree = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Lets taps on the agreement label and its wrapper toggle the agreement box.
			if (mAgree.isChecked()) {
				mAgree.setChecked(false);
			} else {
				mAgree.setChecked(true);
			}
		}
	};
}
