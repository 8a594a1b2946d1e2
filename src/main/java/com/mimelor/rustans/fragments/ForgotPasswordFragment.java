/*
 * Lets the user request a password reset by email. A tap on the reset button checks that the email
 * field is not empty, hides the keyboard and sends the request, with the fragment itself as the
 * listener. On success an alert shows, and its button closes the activity; on failure a toast
 * shows the response. mAuthTask blocks repeat taps while a request runs and is cancelled when the
 * fragment is destroyed.
 */
package com.mimelor.rustans.fragments;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.analytics.tracking.android.EasyTracker;
import com.mimelor.SRequest;
import com.mimelor.rustans.Constants;
import com.mimelor.rustans.R;
import com.mimelor.utils.Utils;

public class ForgotPasswordFragment extends MimelorFragment implements  SRequest.AsyncTaskListner {

	EditText mEmailTextView;
	Button mResetBtn;
	/**
	 * Non-null while a reset request is pending.
	 */
	SRequest.AsyncTask mAuthTask;

	public ForgotPasswordFragment() {
		super(R.layout.forgot_password);
	}


	@Override
	void initializeView(){
		try{
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.asia_malls_general_bg));
		}catch(Exception e){}

		mEmailTextView = (EditText) getView().findViewById(R.id.emailEditText);
		mResetBtn  = (Button) getView().findViewById(R.id.resetBtn);
		mResetBtn.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {

				// Taps during a pending request are ignored.
				if (mAuthTask == null) {
					// Reset errors.
					mEmailTextView.setError(null);

					// Only emptiness is checked here, not the email's format.
					if (mEmailTextView.getText().toString().length() == 0) {
						mEmailTextView.setError("Required");
					}else{
						hideKeyboard();
						mAuthTask = getClientDataManager().requestForgetPassword(getActivity(), mEmailTextView.getText().toString(), ForgotPasswordFragment.this);
					}
				}
			}

		});

		
	}


	@Override
	boolean shouldLoadDatabaseIfRequired() {
		return true;
	}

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
	public void onStartRequest() {
		showLoadingView();
	}

	@Override
	public void onCompleteRequest(SRequest.Response response) {
		
		// Cleared first so the user can try again after a failure.
		mAuthTask = null;
		hideLoadingView();
		
		if(response != null && response.success){
			Utils.showAlertDialog(false, getActivity(), Constants.Defaults.APP_NAME.getValue(getActivity()),
					Constants.Defaults.PASSWORD_RESET_MSG.getValue(getActivity()),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
				}
			});
		}else{
			// A null response also ends up here.
			Utils.makeToast(getActivity(), response);
		}		
		
	}

	@Override
	public void onStart() {
		super.onStart();
		try{
			EasyTracker easyTracker = EasyTracker.getTracker();
			easyTracker.sendView("Reset Password Sreeen");
		}catch(Exception e){}
	}
	
	@Override
	public void onDestroy(){
		// Stops a request still pending when the fragment goes away.
		if(mAuthTask != null){
			mAuthTask.cancel(true);
		}
		super.onDestroy();
	}

}
