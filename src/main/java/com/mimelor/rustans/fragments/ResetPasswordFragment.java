/*
 * Lets a user set a new password using a reset token passed in the fragment arguments.
 * initializeView reads the token and wires the reset button. A click runs tryRestPassword, which
 * validates both fields and sends the token and new password through the client data manager.
 * mAuthTask holds the pending request, so repeated clicks are ignored until onCompleteRequest
 * clears it. On success a dialog leads back to the home screen.
 */
package com.mimelor.rustans.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mimelor.SRequest;
import com.mimelor.rustans.Constants;
import com.mimelor.rustans.R;
import com.mimelor.rustans.MimelorHomeActivity;
import com.mimelor.utils.Utils;

public class ResetPasswordFragment extends MimelorFragment implements View.OnClickListener,
		SRequest.AsyncTaskListner {

	String mResetToken;
	EditText mPasswordView, mConfirmPasswordView;
	String mPassword, mConfirmPassword;
	SRequest.AsyncTask mAuthTask;

	public ResetPasswordFragment() {
		super(R.layout.reset_password);
	}

	@Override
	void initializeView() {
		try {
			getView().getRootView().setBackgroundColor(
					getResources().getColor(R.color.asia_malls_general_bg));
			setTitle("Reset Password");
		} catch (Exception e) {
		}
		
		if (getArguments() != null && getArguments().containsKey("token")) {
			mResetToken = getArguments().getString("token");
		}
		// Without a "token" argument the host activity is finished, but the views below are still
		// bound.
		if (mResetToken == null) {
			getActivity().finish();
		}

		mPasswordView = (EditText) getView().findViewById(
				R.id.passwordEditText);
		mConfirmPasswordView = (EditText) getView().findViewById(
				R.id.confirmPasswordEditText);
		Button resetBtn = (Button) getView().findViewById(R.id.resetBtn);
		resetBtn.setOnClickListener(this);
	}

	@Override
	boolean shouldLoadDatabaseIfRequired() {
		return false;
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
	public void onClick(View v) {
		tryRestPassword();

	}

	void tryRestPassword() {
		// A reset request is already pending, so the click is ignored.
		if (mAuthTask != null) {
			return;
		}

		mPassword = mPasswordView.getText().toString();
		mConfirmPassword = mConfirmPasswordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if (TextUtils.isEmpty(mPassword)) {
			mPasswordView.setError("Required field");
			focusView = mPasswordView;
			cancel = true;
		} else if (mPassword.length() < 4 || !mPassword.equals(mConfirmPassword)) {
			mPasswordView.setError("Invalid Password");
			focusView = mPasswordView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt the reset and focus the
			// form field with an error.
			focusView.requestFocus();
		} else {
			// The request is sent only when showAlertIfNoInternet returns true.
			if (Utils.showAlertIfNoInternet(getActivity())) {
				hideKeyboard();
				requestResetPassword();
			}
		}
	}

	void requestResetPassword() {
		mAuthTask = getClientDataManager().requestResetPassword(getActivity(),
				mResetToken, mPassword, this);
	}

	@Override
	public void onStartRequest() {
		showLoadingView();
	}

	@Override
	public void onCompleteRequest(SRequest.Response response) {
		hideLoadingView();
		mAuthTask = null;
		if ((response != null) && response.success) {
			// The dialog's button opens the home activity with CLEAR_TOP, which drops activities
			// above it in the stack, then finishes this one.
			Utils.showAlertDialog(false, getActivity(),
					Constants.Defaults.APP_NAME.getValue(getActivity()),
					Constants.Defaults.RESET_PASSWORD_SUCCESS_MSG.getValue(getActivity()), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								Intent intent = new Intent(getActivity(), MimelorHomeActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								getActivity().startActivity(intent);
								getActivity().finish();
							} catch (Exception e) {}
						}
					});
		} else {
			Utils.showAlertDialog(getActivity(), response);
		}

	}

}
