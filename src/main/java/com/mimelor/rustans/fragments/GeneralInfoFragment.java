/*
 * Shows the static general_info layout and does no loading, updating or view setup, since every
 * lifecycle hook is empty.
 */
package com.mimelor.rustans.fragments;

import com.mimelor.rustans.R;

public class GeneralInfoFragment extends MimelorFragment {

	public GeneralInfoFragment() {
		super(R.layout.general_info);
	}

	@Override
	void initializeView() {
		
	}

	@Override
	boolean shouldLoadDatabaseIfRequired() {
		// No data is shown, so no database is needed.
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

}
