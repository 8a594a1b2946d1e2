/*
 * Shows the page named by the "weburl" argument in a WebView and titles the screen with the
 * current location's name, or the app name when there is none. The universal terms URL gets
 * default caching, while other URLs get JavaScript and cache-first loading. WebClient turns the
 * host activity's indeterminate progress on and off around page loads and hands mailto links to an
 * email intent built by newEmailIntent. The base class's content hooks do nothing here, so all
 * content comes from the WebView load in initializeView.
 */
package com.mimelor.rustans.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mimelor.model.SLocation;
import com.mimelor.rustans.Constants;
import com.mimelor.rustans.LocationSelectFragment;
import com.mimelor.rustans.R;

public class WebviewFragment extends MimelorFragment 
{

	private WebView mWebView;

	public WebviewFragment( ) {
		// Passes the web_view layout to the base fragment.
		super(R.layout.web_view);
	}

	@Override
	void initializeView() {
		try {
			SLocation location=LocationSelectFragment.getCurrentLocation(getActivity());
			if(location!=null)
			{   
				setTitle(location.getName());
			}
			else
			{
				setTitle(Constants.Defaults.APP_NAME.getValue(getActivity()));
		
			}
		} catch (Exception e) {
		}
		
		String urlstr=null;
		try
		{
			// With no arguments urlstr stays null, which takes the JavaScript and cache-first
			// branch even though no page is loaded.
			if(getArguments()!=null)
			{
				urlstr=getArguments().getString("weburl");
				
			}
			
			mWebView=(WebView)getView().findViewById(R.id.webView);
			// Terms page: default caching, no JavaScript; other pages: JavaScript on, prefer cache
			if(urlstr!=null && urlstr.equals(Constants.Defaults.UNIVERSAL_TERMS_URL.getValue(getActivity())))
			{
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			}
			else
			{
				mWebView.getSettings().setJavaScriptEnabled(true);	
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			}
			
		}
		catch (Exception e) {
		}

		// The client is set before loadUrl so the first load already runs the progress callbacks.
		mWebView.setWebViewClient(new WebClient());


		if (getArguments() != null) 
		{
			urlstr=getArguments().getString("weburl");
			boolean isConnectWithUs = getArguments().getBoolean("isConnectWithUs",false);
			if(urlstr!=null)
			{
				mWebView.loadUrl(urlstr);	
			}
			// The flag defaults to false; when true, it clears the title set earlier.
			if(isConnectWithUs)
			{
				setTitle("");
			}
		}


	}

	public class WebClient extends WebViewClient 
	{

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			// The fragment may no longer have a host activity when load callbacks arrive, so the
			// activity is checked before use.
			if (getSherlockActivity() != null) 
			{
				getSherlockActivity().setProgressBarIndeterminateVisibility(true);
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean result = false;
			// Returning true stops the WebView from navigating to the mailto link; every other URL
			// falls back to the default handling.
			if (url != null && url.startsWith("mailto:")) 
			{

				MailTo mt = MailTo.parse(url);
				Intent i = WebviewFragment.newEmailIntent(
						WebviewFragment.this.getActivity(), mt.getTo(),mt.getSubject(), mt.getBody(), mt.getCc());
				startActivity(i);
				view.reload();
				result = true;
			} 
			else
			{
				result = super.shouldOverrideUrlLoading(view, url);
			}
			return result;

		}

		@Override
		public void onPageFinished(WebView view, String url) 
		{
			if (getSherlockActivity() != null) 
			{
				getSherlockActivity().setProgressBarIndeterminateVisibility(false);
			}
			super.onPageFinished(view, url);
		}
	}

	public static Intent newEmailIntent(Context context, String address,String subject, String body, String cc)
	{
		// ACTION_SEND with type message/rfc822 offers the message to apps that handle email.
		Intent intent = new Intent(Intent.ACTION_SEND);

		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// EXTRA_EMAIL and EXTRA_CC take string arrays, so each address is wrapped in a one-element
		// array, and a null cc puts a null extra.
		intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[] { cc });
		intent.setType("message/rfc822");

		return intent;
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
	void loadContentInBackground() {

	}

	@Override
	void setViewVisible(boolean visible) {
	}

	@Override
	boolean shouldLoadDatabaseIfRequired() {
		return false;
	}

	@Override
	void loadView() {
		
	}
}
