/*
 * initializeView finds the two buttons in the concierge layout and makes this fragment their click
 * listener; onClick tells them apart by reference, sending the general info button to
 * GeneralInfoFragment and the getting-here button to ViewOnMapFragment. The remaining base hooks
 * do nothing and the update and database hooks return false.
 */
package com.mimelor.rustans.fragments;

import android.view.View;
import android.widget.Button;

import com.mimelor.rustans.R;
import com.mimelor.rustans.MimelorFragmentActivity;

/**
 * Screen with two buttons, each opening its own fragment through MimelorFragmentActivity with no
 * arguments.
 */
public class ConciergeFragment extends MimelorFragment implements View.OnClickListener {
	Button mGeneralInfoBtn, mGettingHereBtn;

	public ConciergeFragment() {
		super(R.layout.concierge);
	}

	@Override
	void initializeView() {

		mGeneralInfoBtn = (Button) getView().findViewById(R.id.generalInfoBtn);
		mGettingHereBtn = (Button) getView().findViewById(R.id.gettingHereBtn);

        mGeneralInfoBtn.setOnClickListener(this);
        mGettingHereBtn.setOnClickListener(this);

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
    void setViewVisible(boolean visible) {

    }

    @Override
	public void onClick(View v) {
		// Views are compared by identity, so a click from any other view is ignored.
		if(v == mGeneralInfoBtn){
			MimelorFragmentActivity.fireFragmentIntent(getActivity(), GeneralInfoFragment.class, null);
		}else if(v == mGettingHereBtn){
			MimelorFragmentActivity.fireFragmentIntent(getActivity(), ViewOnMapFragment.class, null);
		}
	}
}
