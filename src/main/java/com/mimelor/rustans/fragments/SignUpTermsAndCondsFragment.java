/*
 * Shows the terms-of-use page in a WebView. When the host activity supports a right menu, that
 * button reopens the sign-up form with this fragment's arguments and finishes the current
 * activity. WebClient turns the activity's progress indicator on when a page starts and off when
 * it finishes, and hands mailto links to an email intent. The back key first steps back through
 * the web history before normal key handling applies.
 */
package com.mimelor.rustans.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mimelor.rustans.Constants;
import com.mimelor.rustans.R;
import com.mimelor.rustans.MimelorFragmentActivity;

public class SignUpTermsAndCondsFragment extends MimelorFragment {

	WebView mWebView;

	public SignUpTermsAndCondsFragment() {
		super(R.layout.web_view);
	}

	@Override
	void initializeView() {

		mWebView = (WebView) getView().findViewById(R.id.webView);
		mWebView.setWebViewClient(new WebClient());

		try {
			// Any error from loading the terms URL or changing the cache mode is ignored.
			mWebView.loadUrl(Constants.Defaults.TERMS_OF_USE_URL
					.getValue(this.getActivity()));
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		} catch (Exception e) {
		}

		if (this.getActivity() instanceof MimelorFragmentActivity) {
			((MimelorFragmentActivity) this.getActivity())
					.setOnClickRightMenu(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							MimelorFragmentActivity.fireFragmentIntent(getActivity(),
										SignUpFragment.class,
										SignUpTermsAndCondsFragment.this.getArguments());
							getActivity().finish();
						}
					});
		}
	}

	public static Intent newEmailIntent(Context context, String address,
			String subject, String body, String cc) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The recipient and the optional cc are wrapped in one-element arrays; a null cc is stored
		// as a null extra.
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[] { cc });
		intent.setType("message/rfc822");
		return intent;
	}

	public class WebClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (SignUpTermsAndCondsFragment.this.getSherlockActivity() != null) {
				SignUpTermsAndCondsFragment.this.getSherlockActivity()
						.setProgressBarIndeterminateVisibility(true);
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean urlLoad = false;
			// A mailto link is split into to, subject, body and cc, opened as an email intent, and
			// the page is reloaded; returning true keeps the WebView from loading the link. Any
			// other URL is loaded into this same view.
			if (url != null && url.startsWith("mailto:")) {
				MailTo mt = MailTo.parse(url);
				Intent i = newEmailIntent(SignUpTermsAndCondsFragment.this.getActivity(),
						mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
				startActivity(i);
				view.reload();
				urlLoad = true;
			} else {
				view.loadUrl(url);
				urlLoad = false;
			}

			return urlLoad;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (SignUpTermsAndCondsFragment.this.getSherlockActivity() != null) {
				SignUpTermsAndCondsFragment.this.getSherlockActivity()
						.setProgressBarIndeterminateVisibility(false);
			}
			super.onPageFinished(view, url);
		}
	}

	@Override
	boolean shouldLoadDatabaseIfRequired() {
		return false;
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

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		try {
			if (mWebView != null) {
				// With back history, the key steps back one page and returns false instead of
				// passing the event on; without history, the parent handles it.
				if (mWebView.canGoBack()) {
					mWebView.goBack();
					return false;
				}
			}
		} catch (Exception e) {
		}

		return super.onKeyUp(keyCode, event);
	}
}
