/*
 * Shows and edits the signed-in user's profile and sends the changes as an update request. The
 * base fragment drives the lifecycle: initializeView finds the views and wires the date, gender
 * and membership controls, then loadView fills them through loadProfile from the client data
 * manager. On submit, atemptUpdateProfile reads and checks the form and starts one request at a
 * time, kept in mAuthTask. The request callbacks show a loading view, then either a success dialog
 * that leads to the home screen or an error alert, and onDestroy cancels any request still
 * running.
 */
package com.mimelor.rustans.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimelor.SRequest.AsyncTask;
import com.mimelor.SRequest.AsyncTaskListner;
import com.mimelor.SRequest.Response;
import com.mimelor.model.SUser.AccountType;
import com.mimelor.model.SUser.Gender;
import com.mimelor.rustans.Constants;
import com.mimelor.rustans.R;
import com.mimelor.rustans.MimelorHomeActivity;
import com.mimelor.utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EditProfileFragment extends MimelorFragment implements OnClickListener, AsyncTaskListner {

    public EditProfileFragment() {
        // The layout id goes to the base fragment, which inflates it; initializeView's lookups
        // depend on the ids in that layout.
        super(R.layout.edit_profile);
    }

    String mEmail;
    EditText mEmailView;

    String mPassword;
    EditText mPasswordView;

    String mConfirmPassword;
    EditText mConfirmPasswordView;

    String mFirstName;
    EditText mFirstNameView;

    String mLastName;
    EditText mLastNameView;

    String mMobile;
    EditText mMobileView;

    String mGender;
    
    TextView mFSPCardNumberTextView;
    
    String mMemberShipId;

    String mDOB;
    TextView mDOBTextView;

    Button mSubmitBtn;
    
    LinearLayout mFSPMemberWrapper;
    CheckBox mFSPMember;
    
    LinearLayout cardNumberWrapper;

    @Override
    boolean shouldLoadDatabaseIfRequired() {
        // Returning true asks the base fragment to load the local database first, so the client
        // data manager can be read in loadProfile.
        return true;
    }

    @Override
    void loadView() {
        loadProfile();
    }

    @Override
    boolean shouldUpdateContent() {
        // Returning false means the base fragment never runs a background refresh, so
        // loadContentInBackground and updateContentInBackground stay empty.
        return false;
    }

    @Override
    void loadContentInBackground() {

    }

    @Override
    boolean updateContentInBackground() {
        return false;
    }

    @Override
    void initializeView() {
        try {
            // Any failure while setting the background is swallowed, so the rest of the view setup
            // still runs.
            getView().getRootView().setBackgroundColor(getResources().getColor(R.color.asia_malls_general_bg));
        } catch (Exception e) {
            //Ignore
        }
        
        mEmailView = ((EditText) getView().findViewById(R.id.emailEditText));
        mPasswordView = ((EditText) getView().findViewById(R.id.passwordEditText));
        mConfirmPasswordView = ((EditText) getView().findViewById(R.id.confirmPasswordEditText));
        mFirstNameView = ((EditText) getView().findViewById(R.id.firstNameEditText));
        mLastNameView = ((EditText) getView().findViewById(R.id.lastNameEditText));
        mMobileView = ((EditText) getView().findViewById(R.id.mobileEditText));
        mGenderView = ((TextView) getView().findViewById(R.id.genderEditText));
        mDOBTextView = ((TextView) getView().findViewById(R.id.dateOfBirthEditText));
        mSubmitBtn = ((Button) getView().findViewById(R.id.submitBtn));
        mFSPCardNumberTextView = ((TextView) getView().findViewById(R.id.cardNumberEditText));
        cardNumberWrapper = ((LinearLayout) getView().findViewById(R.id.cardNumberWrapper));
        mFSPMemberWrapper = ((LinearLayout) getView().findViewById(R.id.fspMemberCheckBoxWrapper));
        mFSPMember = ((CheckBox) getView().findViewById(R.id.fspMemberCheckBox));

        mDOBTextView.setOnClickListener(new OnClickListener() {

            @Override
            @SuppressLint("NewApi")
            public void onClick(View v) {
                // The picker opens at year 1980, month index 1, day 1; the listener builds a
                // dd-MM-yyyy string, then re-formats it for display.
                DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Picker months are zero-based, hence the +1: day 5, month 2, year 1990
                        // gives "05-03-1990", which is shown as "05 Mar 1990" in the default
                        // locale.
                        String str = String.format("%02d-%02d-%04d", dayOfMonth, monthOfYear + 1, year);
                        String strFormated;
                        try {
                            DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                            Date dob = formatter.parse(str);
                            DateFormat formatter1 = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
                            strFormated = formatter1.format(dob);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            // If parsing fails, the raw dd-MM-yyyy string is shown instead, and
                            // atemptUpdateProfile will then fail to parse it back to a date.
                            strFormated = str;
                        }
                        mDOBTextView.setText(strFormated);
                    }
                }, 1980, 1, 1);

                try {
                    // getDatePicker exists only from Honeycomb on. Its max date is set to today
                    // minus 13 years, so later dates can't be picked; any error here is ignored
                    // and the dialog still shows.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        DatePicker dp = dpd.getDatePicker();
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.YEAR, -13);
                        dp.setMaxDate(cal.getTimeInMillis());
                    }
                } catch (Exception e) {
                    // Ignore
                }
                dpd.show();

            }
        });

        mSubmitBtn.setOnClickListener(this);

        mGenderView.setClickable(true);
        mGenderView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();

                // Two dialog buttons stand for the two choices: positive writes "Male", negative
                // writes "Female". atemptUpdateProfile later maps this text back to a Gender.
                new AlertDialog.Builder(getActivity()).setTitle("Select Gender")
.setPositiveButton("Male", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mGenderView.setText("Male");
                    }
                }).setNegativeButton("Female", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mGenderView.setText("Female");
                    }
                }).show();
            }
        });
        
        mFSPMemberWrapper.setOnClickListener(clickCheckBoxMember);
        mFSPMember.setOnCheckedChangeListener(memberCheckedChange);
        
        TextView textVuue = ((TextView) getView().findViewById(R.id.fspMemberCheckBoxlabel));
        textVuue.setOnClickListener(clickCheckBoxMember);
        

    }

    @Override
    void refreshView() {

    }

    private TextView mGenderView;

    @Override
    public void onClick(View v) {

        if (v == mSubmitBtn) {
            atemptUpdateProfile();
        }

    }
    /**
     * Lets a tap on the row wrapper or its label toggle the checkbox. setChecked also fires
     * memberCheckedChange, so the card field's visibility is set twice, and unchecking clears it.
     */
    private OnClickListener clickCheckBoxMember = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mFSPMember.isChecked()){
                mFSPMember.setChecked(false);
            	cardNumberWrapper.setVisibility(View.GONE);
            } else {
                mFSPMember.setChecked(true);
            	cardNumberWrapper.setVisibility(View.VISIBLE);
            }
        }
    };
    private OnCheckedChangeListener memberCheckedChange = new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Unchecking hides the card number field and empties it, so a hidden number is never
			// left in the form.
			if(mFSPMember.isChecked()){
                cardNumberWrapper.setVisibility(View.VISIBLE);
            } else {
            	cardNumberWrapper.setVisibility(View.GONE);
            	mFSPCardNumberTextView.setText("");
            }
		}
	};

    void loadProfile() {
        // Fields are filled only for a signed-in user; otherwise the form stays as inflated.
        if (getClientDataManager().isSignedIn(getActivity())) {
            mEmailView.setText(getClientDataManager().getUsername(getActivity()));
            mFirstNameView.setText(getClientDataManager().getGivenName(getActivity()));
            mLastNameView.setText(getClientDataManager().getFamilyName(getActivity()));
            mMobileView.setText(getClientDataManager().getPhoneNo(getActivity()));

            Gender g = getClientDataManager().getGender(getActivity());
            if (g != null)
                mGenderView.setText(g.getString());
            else
                mGenderView.setText(null);

            String strFormated = null;
            try {
                // Stored dates come as yyyy-MM-dd. An all-zero date, a null value (contains
                // throws) or a parse error leaves strFormated null. For example, "1990-03-05"
                // becomes "05 Mar 1990".
                if (getClientDataManager().getDob(getActivity()).contains("0000-00-00")) {
                    throw new Exception();
                }
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Date dob = formatter.parse(getClientDataManager().getDob(getActivity()));
                DateFormat formatter1 = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
                strFormated = formatter1.format(dob);
            } catch (Exception e) {
            }
            if (strFormated == null) {
                // Falls back to the stored string as it is, which may be null or the all-zero
                // date.
                strFormated = getClientDataManager().getDob(getActivity());
            }
            mDOBTextView.setText(strFormated);
            
            mMemberShipId =getClientDataManager().getMembershipId(getActivity());
            if(!TextUtils.isEmpty(mMemberShipId)){
            	mFSPCardNumberTextView.setText(mMemberShipId);
            	// Checking the box fires memberCheckedChange, which makes the card number row
            	// visible.
            	mFSPMember.setChecked(true);
            } else {
            	mFSPMember.setChecked(false);
            }

        }
    }

    void atemptUpdateProfile() {
        // Only one update runs at a time; mAuthTask is cleared in onCompleteRequest.
        if (mAuthTask != null) {
            return;
        }

        mPasswordView.setError(null);
        mConfirmPasswordView.setError(null);
        mFirstNameView.setError(null);
        mLastNameView.setError(null);

        // Store values at the time of the update attempt.
        mEmail = getClientDataManager().getUsername(getActivity());
        mPassword = mPasswordView.getText().toString();
        mConfirmPassword = mConfirmPasswordView.getText().toString();
        mFirstName = mFirstNameView.getText().toString();
        mLastName = mLastNameView.getText().toString();
        mMobile = mMobileView.getText().toString();
        mGender = mGenderView.getText().toString();
        mDOB = mDOBTextView.getText().toString();

        mDOB = mDOBTextView.getText().toString();
        mMemberShipId = mFSPCardNumberTextView.getText().toString();
        String strFormated = null;
        Date dob = null;
        // Turns the shown "dd MMM yyyy" text back into a Date. dob stays null when the field is
        // empty or can't be parsed, and the request sends that null. mDOB gets the yyyy-MM-dd
        // form, for example "1990-03-05".
        if (mDOB != null && mDOB.length() > 0)
            try {
                DateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
                dob = formatter.parse(mDOB);
                DateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                strFormated = formatter1.format(dob);
            } catch (ParseException e) {
                e.printStackTrace();
                strFormated = null;
            }
        if (strFormated != null)
            mDOB = strFormated;

        boolean cancel = false;
        View focusView = null;

        // Checks run from the last field to the first, and each failure overwrites focusView. So
        // when several fail, the last one checked gets focus: for example, both names empty
        // focuses first name.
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
        
        if(mFSPMember.isChecked()) {
        	if (TextUtils.isEmpty(mMemberShipId)) {
                mFSPCardNumberTextView.setError("Required field");
                focusView = mFSPCardNumberTextView;
                cancel = true;
            }
        } else {
        	mMemberShipId ="";
        }

        if (getClientDataManager().getAccountType(getActivity()) == AccountType.EMAIL) {
            // For email accounts, an empty password is allowed; one of 1 to 3 characters is
            // rejected.
            if (mPassword.length() > 0 && mPassword.length() < 4) {
                mPasswordView.setError("Invalid Password");
                focusView = mPasswordView;
                cancel = true;
            }

            // A mismatch overwrites the "Invalid Password" error message on the same field, so
            // only the mismatch message is shown.
            if (!mPassword.equals(mConfirmPassword)) {
                mPasswordView.setError("Password doesn't match");
                focusView = mPasswordView;
                cancel = true;
            }
        } else {
            // For other account types, any password input cancels the update with an alert. Both
            // fields are cleared and nothing gets focus.
            if (!TextUtils.isEmpty(mPassword) || !TextUtils.isEmpty(mConfirmPassword)) {
                focusView = null;
                cancel = true;
                hideKeyboard();
                Utils.showAlertDialog(true, getActivity(), "Error", "You are signed in using your facebook account. You cannot change your password.", null);
                mPasswordView.setText(null);
                mConfirmPasswordView.setText(null);
            }
        }

        // An empty password is sent as null.
        if (TextUtils.isEmpty(mPassword)) {
            // An empty password is sent as null.
            mPassword = null;
        }

        if (cancel) {
            // There was an error; don't attempt the update and focus the
            // form field with an error.
            if (focusView != null) {
                focusView.requestFocus();
            }
        } else {
            // Everything below runs only when this call returns true.
            if (Utils.showAlertIfNoInternet(getActivity())) {
                hideKeyboard();

                Gender g;

                // "female" is tested first because it contains "male"; testing "male" first would
                // map Female to MALE. Text matching neither gives UNDEFINED.
                if (mGender.toLowerCase(Locale.getDefault()).contains("female"))
                    g = Gender.FEMALE;
                else if (mGender.toLowerCase(Locale.getDefault()).contains("male"))
                    g = Gender.MALE;
                else
                    g = Gender.UNDEFINED;

                String membershipId = "";
                // The card number is read again from the view, and sent as "" when the box is
                // unchecked.
                if(mFSPMember.isChecked()){
                	membershipId = mFSPCardNumberTextView.getText().toString();
                }
                // The returned task is kept so repeat submits are ignored and onDestroy can cancel
                // it.
                mAuthTask = getClientDataManager().requestUpdateUserProfile(getActivity(), mPassword, mFirstName, mLastName, g,
                		dob, mMobile, membershipId, this);
            }
        }
    }

    @Override
    public void onStartRequest() {
        showLoadingView();
    }

    @Override
    public void onCompleteRequest(Response response) {
        hideLoadingView();
        // Clearing the task lets a new update start after success or failure.
        mAuthTask = null;
        if (response != null && response.success) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(Constants.Defaults.PROFILE_UPDATE_MSG.getValue(getActivity()))
            .setTitle(Constants.Defaults.APP_NAME.getValue(getActivity()));

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The login-state broadcast is sent before going home, and the home screen
                    // opens on the FEATURED menu.
                    Utils.broadcastLoginStateChanged(getActivity());
                    MimelorHomeActivity.fireHomeScreenIntent(getActivity(), Constants.MenuType.FEATURED,null);
                }
            });

            AlertDialog dialog = builder.create();

            dialog.show();

        } else {
            // The failure path also takes a null response, which is handed to the alert helper as
            // it is.
            Utils.showAlertDialog(getActivity(), response);
        }
    }

    AsyncTask mAuthTask;

    @Override
    public void onDestroy() {
        // Cancels a request still running, with interruption, before the fragment goes away.
        if (mAuthTask != null)
            mAuthTask.cancel(true);

        super.onDestroy();
    }

}
