/*
 * Base fragment that runs a staged load. onViewCreated builds the view, hides it, optionally runs
 * a database step, then runs LoadContentTask. That task does loadContentInBackground off the main
 * thread, after which loadView shows the view and an optional UpdateContentTask ends in
 * refreshView. Subclasses supply these steps through the abstract hooks, and the three task fields
 * are non-null only while their task runs and are cancelled in onDestroy. The class also keeps a
 * Facebook UiLifecycleHelper in step with the fragment lifecycle, offers share helpers whose
 * results return through onActivityResult, and refreshes the action bar on a
 * "LOCATION_CHANGE_RECEIVER" local broadcast between onStart and onStop.
 */
package com.mimelor.rustans.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.fedorvlasov.lazylist.ImageLoader;
import com.mimelor.SClientManager;
import com.mimelor.rustans.Constants;
import com.mimelor.rustans.R;
import com.mimelor.rustans.MimelorSlidingBaseActivity;
import com.mimelor.rustans.MimelorViewFactory;
import com.mimelor.utils.Utils;

import java.util.Collection;

public abstract class MimelorFragment extends SherlockFragment {

	static final String TAG = MimelorFragment.class.getSimpleName();

	/**
	 * mInsideLoadingView is added to the content frame while the load tasks run; mLoadingView
	 * covers the whole window decor and changes only through showLoadingView and hideLoadingView.
	 */
	protected MimelorViewFactory.LoadingView mInsideLoadingView;
	protected MimelorViewFactory.LoadingView mLoadingView;

	/**
	 * Layout inflated by onCreateView; zero or a negative value falls back to the default fragment
	 * view.
	 */
	private final int mLayoutResourceId;

	/**
	 * Each task field is set when its task starts and cleared in that task's onPostExecute or
	 * onCancelled, so a non-null value means the task is still pending and onDestroy knows what to
	 * cancel.
	 */
	LoadDbTask mLoadBdTask;
	LoadContentTask mLoadContentTask;
	
	UpdateContentTask mUpdateContentTask;

	public MimelorFragment(int layoutResourceId) {
		mLayoutResourceId = layoutResourceId;
	}
	
	/**
	 * Defaults to true, so LoadDbTask runs only when a subclass overrides this and
	 * shouldLoadDatabaseIfRequired also returns true.
	 */
	protected boolean isDatabaseLoaded(){
		return true;
	}
	
	public SClientManager getClientDataManager() {
		return SClientManager.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The helper must be created and given onCreate here before onResume, onPause,
		// onSaveInstanceState, onActivityResult and onDestroy use it, since those call it without
		// a null check.
		uiHelper = new UiLifecycleHelper(getActivity(), new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state,
					Exception exception) {
			}
		});
		uiHelper.onCreate(savedInstanceState);
		
		return mLayoutResourceId <= 0 ? super.onCreateView(inflater,
				container, savedInstanceState) : inflater.inflate(
				mLayoutResourceId, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Clears both the custom title view and the action bar title; failures such as a missing
		// action bar are ignored.
		try {
			setTitle(null);
			getSherlockActivity().getSupportActionBar().setTitle(null);
		} catch (Exception e) {
		}
		setHasOptionsMenu(true);
		if (getSherlockActivity() != null) {
			getSherlockActivity().setProgressBarIndeterminateVisibility(false);
		}
		
		initializeView();
		
		// The view stays invisible until loadContentFinished succeeds, so a failed content load
		// leaves it hidden.
		setViewVisible(false);
		// Three paths all reach loadingDbFinished: no database needed, database already loaded, or
		// after LoadDbTask finishes.
		if (!shouldLoadDatabaseIfRequired() ) {
			loadingDbFinished(true);
		} else {
			if (isDatabaseLoaded()) {
				loadingDbFinished(true);
			} else {
				mLoadBdTask = new LoadDbTask();
				mLoadBdTask.execute((Void) null);
			}
		}
		super.onViewCreated(view, savedInstanceState);
	}
	
	
	@Override
	public void onResume() {
		
		// Reapplies the action bar background and location state on every resume, because the
		// location receiver is unregistered while the fragment is stopped and misses broadcasts
		// sent then.
		try {
			updateActionBarBackground();
			onChangeLocation();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	    super.onResume();
	    uiHelper.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	}
	

	/**
	 * Prefers the custom TextView with id actionBarTitleTextView in the activity layout and falls
	 * back to the support action bar only when that view is absent or the lookup throws; a null
	 * title clears the text.
	 */
	public void setTitle(String title) {
		int titleId = R.id.actionBarTitleTextView;
		try {
			TextView acTitleTextView = (TextView) getActivity().findViewById(titleId);
			if (acTitleTextView != null) {
				acTitleTextView.setText(title);
				return;
			}
		} catch (Exception e) {
		}
		try {
			getSherlockActivity().getSupportActionBar().setTitle(title);
		} catch (Exception e) {}
	}

	/**
	 * Shows the inner loading view, runs a background step that reports success, then hands off to
	 * loadingDbFinished on the main thread.
	 */
	private class LoadDbTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			showInsideLoadingView();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			mLoadBdTask = null;
			hideInsideLoadingView();
			if (!isCancelled()) {
				loadingDbFinished(success);
				super.onPostExecute(success);
			}
		}

		@Override
		protected void onCancelled() {
			mLoadBdTask = null;
			super.onCancelled();
		}
	}
	
	/**
	 * The success flag is not consulted; content loading starts in every case.
	 */
	private void loadingDbFinished(boolean success) {
		mLoadContentTask = new LoadContentTask();
		mLoadContentTask.execute((Void) null);
	}
	
	/**
	 * loadContentInBackground and updateContentInBackground run on an AsyncTask worker thread;
	 * loadView, initializeView and refreshView run on the main thread.
	 */
	abstract void loadContentInBackground();
	abstract void loadView();
	
	abstract boolean shouldUpdateContent();
	abstract boolean shouldLoadDatabaseIfRequired();

	private class LoadContentTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			showInsideLoadingView();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Optional delay in milliseconds from the SLEEP_TIME argument; a missing key reads
				// as 0. cancel(true) interrupts the sleep, and a cancelled task loads nothing.
				Integer sleepTime = 0;
				if (getArguments() != null) {
					sleepTime = getArguments().getInt("SLEEP_TIME");
				}
				// Example: a SLEEP_TIME argument of 500 delays the load by 500 ms; zero or a
				// negative value skips the wait.
				if (sleepTime > 0) {
					Thread.sleep(sleepTime);
				}
			} catch (Exception e) {
			}
			if (isCancelled()) {
				return false;
			}
			
			try {
				loadContentInBackground();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		/**
		 * Hides the inner loading view in every case, but passes the result on only if the task
		 * was not cancelled.
		 */
		@Override
		protected void onPostExecute(final Boolean success) {
			mLoadContentTask = null;
			hideInsideLoadingView();
			if (!isCancelled()) {
				loadContentFinished(success);
				super.onPostExecute(success);
			}
		}

		@Override
		protected void onCancelled() {
			mLoadContentTask = null;
			super.onCancelled();
		}
	}
	
	/**
	 * Unlike the other two tasks it shows no loading view; its result comes straight from
	 * updateContentInBackground, with an exception counted as false.
	 */
	private class UpdateContentTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {			
			Boolean updated = false;
			try {
				updated =  updateContentInBackground();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return updated;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			mUpdateContentTask = null;
			if (!isCancelled()) {
				updatingContentFinished(success);
				super.onPostExecute(success);
			}
		}

		@Override
		protected void onCancelled() {
			mUpdateContentTask = null;
			super.onCancelled();
		}
	}
	
	abstract boolean updateContentInBackground();
	
	abstract void initializeView();
	
	abstract void refreshView(); 
	
	/**
	 * A false result leaves the loaded view as it is.
	 */
	private void updatingContentFinished(boolean success){
		if (success) {
			refreshView();
		}
	}

	/**
	 * On failure the view stays hidden and no update runs; the update task starts only after
	 * loadView, so refreshView always follows a completed loadView.
	 */
	private void loadContentFinished(boolean success) {
		if (success) {
			loadView();
			setViewVisible(true);
			if (shouldUpdateContent()) {
				mUpdateContentTask = new UpdateContentTask();
				mUpdateContentTask.execute((Void) null);
			}
		}
	}

	// Common methods

	protected void showLoadingView() {
		// An existing full-window overlay is removed first only when the activity and view exist;
		// a new overlay is then added to the window decor in every case, so getActivity() must be
		// non-null here.
		if (getActivity() != null && getView() != null && mLoadingView != null) {
			hideLoadingView();
		}
		mLoadingView = new MimelorViewFactory.LoadingView(getActivity());
		ViewGroup decor = (ViewGroup) getActivity().getWindow().getDecorView();
		decor.addView(mLoadingView);
	}

	protected void hideLoadingView() {
		if (mLoadingView != null) {
			((ViewGroup) mLoadingView.getParent()).removeView(mLoadingView);
			mLoadingView = null;
		}
	}
	
	/**
	 * Does nothing when the fragment has no view; an earlier inner overlay is replaced, not
	 * stacked.
	 */
	protected void showInsideLoadingView() {
		if (getView() != null) {
			if (mInsideLoadingView != null) {
				hideInsideLoadingView();
			}
			mInsideLoadingView = new MimelorViewFactory.LoadingView(getActivity());
			FrameLayout decor = (FrameLayout)getActivity().findViewById(android.R.id.content);
		    decor.addView(mInsideLoadingView);
		}
	}

	/**
	 * Removes the overlay from its parent and clears the field, so a second call does nothing.
	 */
	protected void hideInsideLoadingView() {
		if (mInsideLoadingView != null) {
			((FrameLayout) mInsideLoadingView.getParent()).removeView(mInsideLoadingView);
			mInsideLoadingView = null;
		}
	}

	/**
	 * HIDE_NOT_ALWAYS leaves a keyboard that was opened with SHOW_FORCED on screen.
	 */
	protected void hideKeyboard() {
		if (getActivity() != null) {
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager != null) {
				if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
					inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
	}

	/**
	 * Checks each subset element with contains on the superset. Example: {"a","b"} against {"a"}
	 * fails at "b" and returns false; an empty subset returns true, and duplicates in the subset
	 * need only one match.
	 */
	protected boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String element: subset) {
			if (!superset.contains(element)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The no-argument share methods do nothing by default; showShareOptions calls them, so
	 * subclasses override them to build the text and call the matching overload.
	 */
	protected void shareByEmail(){		
	}

	protected void shareBySMS(){
	}

	protected void shareByTwitter(){
	}

	protected void shareByWhatsApp(){
	}

	/**
	 * The tapped index picks the handler by position in Constants.SHARING_OPTIONS: 0 email, 1 SMS,
	 * 2 Twitter, 3 WhatsApp; any other index does nothing, so the option order must match these
	 * branches.
	 */
	protected void showShareOptions() {
		final String[] items = Constants.SHARING_OPTIONS;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Share By");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					shareByEmail();
				} else if (item == 1) {
					shareBySMS();
				} else if (item == 2) {
					shareByTwitter();
				} else if (item == 3) {
					shareByWhatsApp();
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();		
	}	

	/**
	 * INVISIBLE rather than GONE keeps the layout space while content loads.
	 */
	void setViewVisible(boolean visibility) {
		if (getView() != null) {
			final int visible =  (visibility) ? View.VISIBLE : View.INVISIBLE;
			getView().setVisibility(visible);
		}
	}

	private ImageLoader mImageFetcher;
	
	/**
	 * Created once on first use with the application context; that first call needs an attached
	 * activity.
	 */
	public ImageLoader getImageFetcher() {
		if (mImageFetcher == null) {
			mImageFetcher = new ImageLoader (getActivity().getApplicationContext());
		}
		return mImageFetcher;
	}

	/**
	 * Reports every key-up as handled by default.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return true;
	}

	@Override
	public void onDestroy() {
		// Overlays are removed first, then each pending task is cancelled with interruption, so
		// the isCancelled checks in their onPostExecute skip the finish handlers.
		hideInsideLoadingView();
		hideLoadingView();
		
		System.out.println("onDestroy MimelorFragment");
		if (mLoadBdTask != null) {
			mLoadBdTask.cancel(true);
			mLoadBdTask = null;
		}

		if (mUpdateContentTask != null) {
			mUpdateContentTask.cancel(true);
			mUpdateContentTask = null;
		}
		
		if (mLoadContentTask != null) {
			mLoadContentTask.cancel(true);
			mLoadContentTask = null;
		}
		
		super.onDestroy();
		uiHelper.onDestroy();
	}
	
	/**
	 * Distinct request codes let onActivityResult tell which share intent returned.
	 */
	final int EMAIL_REQUEST_CODE = 1000;
	final int TWITTER_REQUEST_CODE = 1010;
	final int SMS_REQUEST_CODE = 1020;
	final int WHATS_APP_REQUEST_CODE = 1030;

	private UiLifecycleHelper uiHelper;

	/**
	 * Does nothing when text is null; a null subject becomes empty and null recipients become one
	 * empty address. The text is parsed as HTML, and failures such as no mail app are ignored.
	 */
	protected void shareByEmail(String[] toEmails, String subject, String text) {
		if (text == null) {
			return;
		}
		
		if (subject == null) {
			subject = "";
		}
		
		if (toEmails == null) {
			toEmails = new String[]{""};
		}
		try {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/html");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, toEmails);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
			startActivityForResult(emailIntent, EMAIL_REQUEST_CODE);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Opens an SMS composer with no recipient and the text in the sms_body extra.
	 */
	protected void shareBySMS(String text) {
		if (text == null) {
			return;
		}
		try {
			Intent smsIntent = new Intent(Intent.ACTION_VIEW);
			smsIntent.setData(Uri.parse("sms:"));
			smsIntent.putExtra("sms_body", text);
			startActivityForResult(smsIntent, SMS_REQUEST_CODE);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Twitter and WhatsApp launches go through Utils with their own request codes; errors are
	 * ignored.
	 */
	protected void shareByTwitter(String text) {
		if (text == null) {
			return;
		}
		try {
			Utils.shareViewTwitter(this, text, TWITTER_REQUEST_CODE);
		} catch (Exception e) {
		}
	}

	protected void shareByWhatsApp(String text) {
		if (text == null) {
			return;
		}
		try {
			Utils.shareViaWhatsApp(this, text, WHATS_APP_REQUEST_CODE);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Reports success straight to onFacebookConnectCallback without touching a session.
	 */
	protected void connectFacebook(){
		onFacebookConnectCallback(true);
	}
	
	protected void shareByFacebook(String name, String caption, String description, String link, String picture) {
		try {
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(getActivity())
				.setFragment(this)
				.setLink(link)
				.setApplicationName(Constants.Defaults.APP_NAME.getValue(getActivity()))
				.setName(name)
				.setCaption(caption)
				.setDescription(description)
				.setPicture(picture)
				.build();
			// present() opens the share dialog, and the helper tracks the pending call so its
			// outcome comes back through uiHelper.onActivityResult.
			uiHelper.trackPendingDialogCall(shareDialog.present());
		} catch (Exception e) {
		}
	}
	
	protected void onEmailShareCallback(boolean success){};
	protected void onSMSShareCallback(boolean success){};
	protected void onTwitterShareCallback(boolean success){};
	protected void onWhatsAppShareCallback(boolean success){};

	protected void onFacebookConnectCallback(boolean success) {
	}

	protected void onFacebookShareCallback(boolean success) {
	}
	
	@Override
	public void onActivityResult(int requestCode, final int resultCode, Intent data) {
		// Email and SMS callbacks receive true whatever the result code; Twitter and WhatsApp
		// report whether resultCode is RESULT_OK.
		if (requestCode == EMAIL_REQUEST_CODE) {
			onEmailShareCallback(true);
		}else if (requestCode == SMS_REQUEST_CODE) {
			onSMSShareCallback(true);
		} else if (requestCode == TWITTER_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				onTwitterShareCallback(true);
			} else {
				onTwitterShareCallback(false);
			}
		}else if (requestCode == WHATS_APP_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				onWhatsAppShareCallback(true);
			} else {
				onWhatsAppShareCallback(false);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
		// Every result is also passed to the Facebook helper; onFacebookShareCallback fires only
		// when the dialog completes and the outer resultCode is RESULT_OK, and errors are only
		// logged.
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
			@Override
			public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
				Log.e(TAG, String.format("Error: %s", error.toString()));
			}

			@Override
			public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
				Log.i(TAG, "Success!");
				if (resultCode == Activity.RESULT_OK) {
					onFacebookShareCallback(true);
					Log.v(TAG, "fb share success");
				}
			}
		});

	}
	
	/**
	 * Hook called on resume and on each location broadcast; empty by default.
	 */
	void onChangeLocation(){}
	
	void updateActionBarBackground() {
		try {
			Utils.updateActionBarBackground(getActivity(), getSherlockActivity().getSupportActionBar());
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	    // Active only between onStart and onStop, which unregisters the same receiver.
	    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mColorChangeBroadcastReceiver, new IntentFilter("LOCATION_CHANGE_RECEIVER"));
	}	

	BroadcastReceiver mColorChangeBroadcastReceiver = new BroadcastReceiver()
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        try {
	        	updateActionBarBackground();
	        	onChangeLocation();
			} catch (Exception e) {
				e.printStackTrace();
			}	    
	    }
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Shows the sliding activity's logo whenever this fragment attaches to one.
		if ( getActivity() instanceof MimelorSlidingBaseActivity) {
			((MimelorSlidingBaseActivity)getActivity()).setActionBarRustansLogoVisibility(true);
		}
	
	}	
	
	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mColorChangeBroadcastReceiver);
	}
}
