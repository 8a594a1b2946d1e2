/*
 * Static helpers for one Android app. They cover network checks with a "no internet" alert,
 * conversions between pixels, sp and dp, and sharing text to Twitter or WhatsApp from a fragment.
 * They also turn an SRequest.Response into a user-facing message, and build address, distance,
 * outlet and share-message strings from objects looked up through SClientManager. The one piece of
 * shared state is s_loadingView: addLoadingView sets it and removeLoadingView clears it, so at
 * most one overlay is attached at a time. getErrorMsg is the single source of error text for both
 * showAlertDialog(Activity, Response) and makeToast.
 */
package com.mimelor.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.facebook.Session;
import com.mimelor.SClientManager;
import com.mimelor.SRequest;
import com.mimelor.model.SAddress;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCountry;
import com.mimelor.model.SEvent;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SOutlet;
import com.mimelor.rustans.Constants;
import com.mimelor.rustans.Constants.Defaults;
import com.mimelor.rustans.R;
import com.mimelor.rustans.MimelorFragmentActivity;
import com.mimelor.rustans.fragments.SigninFragment;

import java.util.List;
import java.util.regex.Matcher;

public class Utils {
	/**
	 * The loading overlay that is currently attached, or null. It is static, so it is not tied to
	 * the activity that added it, and only addLoadingView and removeLoadingView change it.
	 */
	static RelativeLayout s_loadingView = null;
	/**
	 * True only when an active network exists and is fully connected; a network that is still
	 * connecting counts as offline here, unlike in isOnline.
	 */
	public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
	
	/**
	 * Divides by scaledDensity, which includes the user's font scale; for example 30 px at
	 * scaledDensity 2.0 gives 15 sp. A null px throws on unboxing.
	 */
	public static float convertPixelsToSp(Context context,Float px){
	    float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
	    float sp = px / scaledDensity;
	    return sp;
	}

	/**
	 * The product is truncated toward zero, so 15 sp at scaledDensity 1.5 gives 22.5 and returns
	 * 22.
	 */
	public static int convertSpToPixels(Context context,Float sp) {
	    float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
	    int px = (int) (sp * scaledDensity);
	    return px;
	}

	/**
	 * Scales by densityDpi over the 160 dpi baseline; at 480 dpi the factor is 3.0, so 10 dp gives
	 * 30 px, with any fraction truncated.
	 */
	public static int convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT);
	    return (int)px;
	}

	/**
	 * Inverse of convertDpToPixel without rounding, so 30 px at 480 dpi gives 10.0 dp; pixels
	 * already truncated by the forward conversion are not recovered.
	 */
	public static float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT);
	    return dp;
	}
	
	/**
	 * Uses the strict isNetworkAvailable check, where a connecting network counts as offline. The
	 * alert is shown only on the offline path, and the returned flag is the connection state.
	 */
	public static boolean showInternetConnectionErrorIfnoInternet(Activity activity)
	{
		boolean isConnectedToInternet  = isNetworkAvailable(activity);
		if (isConnectedToInternet)
		{
			isConnectedToInternet = true;
		}
		else
		{
			showNoInternetAlert(activity);
		}
		
		return isConnectedToInternet;
	}
	
	/**
	 * A null context does nothing. The single button has no listener, so tapping it only dismisses
	 * the dialog, and setCancelable also lets back or an outside tap close it.
	 */
	public static void showNoInternetAlert(Context ctx)
	{
		if (ctx != null)
		{
			Builder dlgBuilder = new AlertDialog.Builder(ctx);
			dlgBuilder.setMessage(Defaults.NO_INTERNET_MSG.getValue(ctx));
			dlgBuilder.setCancelable(true);
			dlgBuilder.setNegativeButton("Ok", null);
			AlertDialog dialog = dlgBuilder.create();
			dialog.show();
		}
	}
	
	/**
	 * ACTION_CALL places the call directly rather than opening the dialer, so the app needs the
	 * call-phone permission. Only ActivityNotFoundException is caught here, and it is written to
	 * standard output.
	 */
	public static void fireCallIntent(Activity activity,String phoneNo)
	{
		if (activity != null)
		{
			try {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:"+phoneNo));
				activity.startActivity(callIntent);
			} catch (ActivityNotFoundException activityException) {
				System.out.println("Calling a Phone Number Call failed "+activityException);
			}
		}
	}
	
	/**
	 * A null activity yields (0,0). From API 13 on, the size comes from Display.getSize; older
	 * devices use the separate width and height getters.
	 */
	@SuppressLint("NewApi")
	public static Point getScreenSize(Activity activity)
	{
		Point p;
		if (activity == null)
		{
			p = new Point(0,0);
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			Display display = activity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			int height = size.y;
			p = new Point(width, height);
			
		}   
		else
		{
			WindowManager window = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			Display display = window.getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			p = new Point(width, height);
		}
		
		return p;
	}
	
	public static void shareViewTwitter(Fragment context,String msg)
	{
		// -1 means startActivity is used, so no result comes back to the fragment.
		shareViewTwitter(context,msg,-1);
	}

	/**
	 * A requestCode of -1 starts the activity without expecting a result, which otherwise comes
	 * back to the fragment. The share is sent straight to the first resolved activity whose class
	 * name contains "com.twitter".
	 */
	public static void shareViewTwitter(Fragment fragment,String msg,int requestCode)
	{
		Activity context = fragment.getActivity();
		boolean tweetReady = false;
		try
		{
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			// This intent is only used to ask the package manager which activities accept a
			// plain-text send; its text is never delivered.
			share.putExtra(Intent.EXTRA_TEXT, "It's a Tweet!#MyApp");
			share.setType("text/plain");
			List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);
			int len = resInfo.size();
			for (int i = 0; i < len; i++) 
			{
				ResolveInfo info = resInfo.get(i);
				// Matching is on the activity class name, not the package name, and the loop stops
				// at the first match.
				if (info.activityInfo.name.contains("com.twitter")) 
				{
					ActivityInfo activity = info.activityInfo;
					ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);


					// A fresh intent is aimed explicitly at the matched component so that no
					// chooser appears, and it carries the caller's msg.
					Intent shareI = new Intent(android.content.Intent.ACTION_SEND);

					shareI.addCategory(Intent.CATEGORY_LAUNCHER);
					shareI.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					shareI.setComponent(name);
					shareI.putExtra(Intent.EXTRA_TEXT, msg);
					if (requestCode == -1)
					{
						context.startActivity(shareI);
					}
					else
					{
						fragment.startActivityForResult(shareI, requestCode);
					}
					// Setting the flag skips the store fallback below.
					tweetReady = true;
					break;
				}
			}
		}
		catch(ActivityNotFoundException e)
		{
		}

		// No Twitter app handled the share: send the user to the store page instead
		if (!tweetReady)
		{
			// The market: URI opens the store app if one is installed. If that throws
			// ActivityNotFoundException, the web URL is opened in a browser instead.
			String appPackageName = "com.twitter.android";
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			} catch (android.content.ActivityNotFoundException anfe) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
			}
		}
	}
	
	/**
	 * A requestCode of -1 starts the chooser without expecting a result, which otherwise comes
	 * back to the fragment. All exceptions are swallowed, so a missing WhatsApp install shows
	 * nothing.
	 */
	public static void shareViaWhatsApp(Fragment fragment,String text,int requestCode)
	{
		// Nothing happens when text is null.
		Activity activity = fragment.getActivity();
		if (text != null)
		{
			try {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// setPackage limits the chooser to activities in that one package.
				sendIntent.setPackage("com.whatsapp");
			 
				if (sendIntent != null) 
				{
					sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					if (requestCode == -1)
					{
						activity.startActivity(Intent.createChooser(sendIntent, "Share with"));
					}
					else
					{
						fragment.startActivityForResult(Intent.createChooser(sendIntent, "Share with"), requestCode);
					}
			    } 
				else
			    {
			    	Toast.makeText(activity, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
			    }
			}
			catch(Exception e)
			{}
		}
	}
	
	/**
	 * Any overlay that is already attached is removed first, so repeated calls never stack
	 * overlays. The new one is inflated without a parent and added straight onto the decor view,
	 * so it sits above the activity's content. A null activity leaves the current overlay in
	 * place.
	 */
	public static void addLoadingView(Activity activity)
	{
		if (activity != null)
		{
			if (s_loadingView != null)
			{
				removeLoadingView();
			}
			s_loadingView = 
					(RelativeLayout)LayoutInflater.from(activity).inflate(R.layout.loadingview,null);
			ViewGroup decor = (ViewGroup)activity.getWindow().getDecorView();
			decor.addView(s_loadingView);
		}
	}
	
	public static void removeLoadingView()
	{
		if (s_loadingView != null)
		{
			// The parent is read from the view itself, so removal works without a reference to the
			// activity that added it.
			ViewGroup decor = (ViewGroup) s_loadingView.getParent();
			decor.removeView(s_loadingView);
			s_loadingView = null;
		}
	}
	
	/**
	 * Sends a local, in-process broadcast; receivers must be registered with LocalBroadcastManager
	 * for the same "LOG_IN_OUT_MESSAGE" action. A null activity sends nothing.
	 */
	public static void broadcastLoginStateChanged(Activity activity)
	{
		if (activity != null)
		{
			Intent intent = new Intent("LOG_IN_OUT_MESSAGE");
			LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		}
	}
	
	/**
	 * Nothing is shown when activity or message is null. A null title gives a dialog without a
	 * title, and a null listener makes OK simply dismiss it.
	 */
	public static void showAlertDialog(boolean isErrorAlert,Activity activity,String title,String message,DialogInterface.OnClickListener listner) 
	{
		if (activity != null && message != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(message).setTitle(title);
			builder.setPositiveButton("OK", listner);
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	/**
	 * The checks run in order. A null response gives the unknown-error text. A successful response
	 * gives null. Each known error code maps to a fixed Defaults text, and a missing error object
	 * falls back to the unknown text. Any other code is looked up as a server default under
	 * "ERROR_" plus the code; code 42, for example, uses "ERROR_42". Any exception makes the
	 * result null.
	 */
	static String getErrorMsg(Activity activity,SRequest.Response response)
	{
		String msg = null;
		try
		{
			if (response == null)
			{
				msg = Defaults.EM_UNKNOWN.getValue(activity);
			}
			else if (response.success == true)
			{
				msg = null;
			}
			else if (response.error!=null && response.error.errorCode == SRequest.ERROR_CODE_NO_INTERNET_CONNECTION)
			{
				msg = Defaults.NO_INTERNET_MSG.getValue(activity);
			}
			else if (response.error!=null && response.error.errorCode == SRequest.ERROR_CODE_REQUEST_TIME_OUT)
			{
				msg = Defaults.TIME_OUT_REQUEST_ERROR_MSG.getValue(activity);
			}
			else if (response.error!=null && response.error.errorCode == SRequest.ERROR_CODE_COUPON_ALREADY_REDEEMED)
			{
				msg = Defaults.EM_COUPON_ALLREADY_REDEEMED.getValue(activity);
			}
			else if (response.error!=null && response.error.errorCode == SRequest.ERROR_CODE_UN_KNOWN_ERROR)
			{
				msg = Defaults.EM_UNKNOWN.getValue(activity);
			}
			else if (response.error!=null && response.error.errorCode == SRequest.ERROR_CODE_UNKNOWN_HOST)
			{
				msg = Defaults.EM_UNKNOWN_HOST.getValue(activity);
			}
			
			else if (response.error!=null && response.error.errorCode == SRequest.ERROR_CODE_NOT_SIGNED_ID)
			{
				msg = Defaults.EM_NOT_SIGNED_IN.getValue(activity);
			}
			
			else if (response.error!=null && response.error.errorCode == SRequest.ERROR_CODE_COUPON_EXPIRED)
			{
				msg = Defaults.COUPON_EXPIRED_MSG.getValue(activity);
			}
			else if (response.error!=null && response.error.errorCode == SRequest.ERROR_CODE_INVALID_REDEEMPTION_CODE)
			{
				msg = Defaults.EM_INVALID_REDEEMPTION_CODE.getValue(activity);
			}
			
			else if (response.error==null)
			{
				msg = Defaults.EM_UNKNOWN.getValue(activity);
			}
			else
			{
				if (response.error.errorCode != null)
				{
					msg = SClientManager.getInstance().getServerDefault(activity,"ERROR_" + response.error.errorCode);
				}
				
				// A lookup that is null or only one character long is treated as missing, and the
				// server's own errorMsg is used instead.
				if (msg == null || msg.length() <= 1)
				{
					msg = response.error.errorMsg;
				}
			}
		}
		catch(Exception e)
		{
			msg = null;
		}
		
		return msg;
	}
	
	
	/**
	 * A null response still produces the unknown-error alert, and a successful response shows
	 * nothing. When getErrorMsg returns null, showAlertDialog drops the dialog because its message
	 * is null. The title is always null, and all exceptions are swallowed.
	 */
	public static void showAlertDialog(Activity activity,SRequest.Response response) 
	{
		try
		{
			String msg = null;
			String title = null;
			
			if (response == null)
			{
				msg = Defaults.EM_UNKNOWN.getValue(activity);
			}
			else if (response.success == true)
			{
				return;
			}
			else
			{
				msg = getErrorMsg(activity, response);
			}
			
			showAlertDialog(true,activity,title,msg,null);
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * Same selection of message as showAlertDialog, shown as a short toast instead; a success
	 * response returns before any toast is made.
	 */
	public static void makeToast(Activity activity,SRequest.Response response) 
	{
		try
		{
			String msg;
			if (response == null)
			{
				msg = Defaults.EM_UNKNOWN.getValue(activity);
			}
			else if (response.success == true)
			{
				return;
			}
			else
			{
				msg = getErrorMsg(activity, response);
			}
			
			Toast.makeText(activity, msg,Toast.LENGTH_SHORT).show();
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * Counts a connecting network as online, which is looser than isNetworkAvailable. A null
	 * context returns false.
	 */
	public static boolean isOnline(Context ctx)
	{
		boolean online = false;
		if (ctx != null)
		{
			ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting()) 
			{
				online = true;
			}
		}
		
		return online;
    }
	
	/**
	 * Returns false without any alert when ctx is null. Otherwise it shows the no-internet alert
	 * and returns false when offline, or returns true when online.
	 */
	public static boolean showAlertIfNoInternet(Context ctx)
	{
		boolean online = false;
		if (ctx != null)
		{
			if (!isOnline(ctx))
			{
				showNoInternetAlert(ctx);
			}
			else
			{
				online = true;
			}
		}
		
		return online;
    }
	
	public static void updateActionBarBackground(Context c,ActionBar actionBar)
	{
		try {
			// The gradient runs from the start color at the top to the end color at the bottom,
			// and both come from color resources.
			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					   new int[] {c.getResources().getColor(R.color.action_bar_start_color),c.getResources().getColor(R.color.action_bar_end_color)});
			actionBar.setBackgroundDrawable(gd);
			// Title display is switched off and then on again, which leaves it enabled. Any
			// exception, such as a null action bar, is swallowed.
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
		}
		catch (Exception e)
		{}
	}
	
	/**
	 * The distance in meters comes from results[0]; the array has room for the two bearings that
	 * Location.distanceBetween also writes. Any exception, such as unboxing a null coordinate,
	 * yields -1.
	 */
	public static Float distance(Double startLatitude, Double startLongitude, Double endLatitude, Double endLongitude)
	{
		Float result;
		try {
			float[] results = new float[3];
			Location.distanceBetween(startLatitude, startLongitude,
					endLatitude, endLongitude, results);
			result = results[0];
		}
		catch (Exception e)
		{
			result = -1f;
		}
		return result;
	}
	
	/**
	 * Returns null for zero, negative or null input; a null input throws on unboxing, and the
	 * catch swallows it. Otherwise meters are converted to km and followed by " km" drawn at 75%
	 * size. Below 10 km, two decimals are shown, so 2345 m gives "2.35 km". From 10 km up, no
	 * decimals are shown, so 12400 m gives "12 km". The number is formatted with the default
	 * locale.
	 */
	public static CharSequence formatedDistanceInKm(Float distanceInMeters)
	{
		CharSequence result = null;
		try
		{
			float distance = distanceInMeters;
			if (distance <= 0)
			{
			}
			else
			{
				String distStr;
				distance = distance / 1000;
				String kmString = " km";
				SpannableString kmStringSpan = new SpannableString(kmString);
				kmStringSpan.setSpan(new RelativeSizeSpan(0.75f), 0, kmString.length(), 0);
				
				if (distance < 10)
				{
					distStr = String.format("%.2f",distance);
				}
				else
				{
					distStr = String.format("%.0f",distance);
				}
				result = TextUtils.concat(distStr,kmStringSpan);
			}
		}
		catch (Exception e)
		{}
		
		return result;
	}
	
	/**
	 * Builds "unit, street, country postal ". Once needsSeparator turns true it stays true, so
	 * every later separator is appended even when the part after it is missing. For example, unit
	 * "5", street "Main", country "X" and postal "1000" give "5, Main, X 1000 ". With every part
	 * null the result is a single space, and a null adr or sManager gives "".
	 */
	public static String getAddressAsString(Context c,SClientManager sManager,SAddress adr)
	{
		String result = "";
		if (adr != null && sManager != null)
		{
			char[] coma = ", ".toCharArray();
			StringBuilder sb = new StringBuilder();
			Boolean needsSeparator = false;
			String part = adr.getUnitNo();
			if (part != null)
			{
				sb.append(part);
				needsSeparator = true;
			}
			if (needsSeparator)
			{
				sb.append(coma);
			}
			part = adr.getStreet();
			if (part != null)
			{
				sb.append(part);
				needsSeparator = true;
			}
			if (needsSeparator)
			{
				sb.append(coma);
			}
			// The country name is resolved by id through the client manager, not stored on the
			// address.
			SCountry country = sManager.getCountryById(c,adr.getCountryId());
			if (country != null)
			{
				part = country.getName();
			}
			else
			{
				part = null;
			}
			
			if (part != null)
			{
				sb.append(part);
				needsSeparator = true;
			}
			if (needsSeparator)
			{
				sb.append(" ");
			}
			
			part = adr.getPostalCode();
			if (part != null)
			{
				sb.append(part);
				needsSeparator = true;
			}
			sb.append(" ");
			result = sb.toString();
		}
		
		return result;
	}
	
	/**
	 * A missing flag reads as false, which counts as a first launch: the sign-in fragment opens
	 * and the flag is set to true. commit writes synchronously, so a later call sees the stored
	 * flag and skips sign-in. A null activity throws.
	 */
	public static void showSignInIfFirstLunch(Activity activity)
	{
		SharedPreferences settings = activity.getSharedPreferences("Home_MyPrefsFile", 0);
		boolean notfirstlunch = settings.getBoolean("firstlunch", false);
		if (!notfirstlunch) {
			MimelorFragmentActivity.fireFragmentIntent(activity,SigninFragment.class, null);
			
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putBoolean("firstlunch", true);
		    editor.commit();
		}
	}
	public static String getAppName(Context context)
	{
	 String appName = null;
		try {
			// If the application label is a literal string rather than a resource, labelRes is 0
			// and the lookup throws; the catch then leaves null.
			appName = context.getResources().getString(context.getApplicationInfo().labelRes);
		} catch (Exception e)
		{}
		
		return appName;
	}
	
	/**
	 * patren is used as a regular expression. The replacement is quoted, so "$" and "\" in it stay
	 * literal, and a null replacement becomes "". A null string or an invalid pattern prints the
	 * stack trace and returns the input unchanged.
	 */
	public static String replaceAllPatren(String string,String patren,String replacement)
	{
		try
		{
			string = string.replaceAll(patren, Matcher.quoteReplacement(replacement == null ? "" : replacement));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return string;
	}
	/**
	 * Fills placeholders of the form ***name*** in the template. The escaped keys match the
	 * asterisks literally. For example, "Get ***campaign_name*** on ***app_name***", with campaign
	 * name "Sale" and app name "Shop", becomes "Get Sale on Shop". The four lookups run before the
	 * try, so an exception from any of them reaches the caller.
	 */
	public static String getFormatedShareMessage(Context c,Integer campaignId,Integer merchantId,Integer locationId,Integer eventId,String organiserName,String templateMsg)
	{
		SCampaign campaign = SClientManager.getInstance().getCampaignById(c, campaignId);
		SMerchant merchant = SClientManager.getInstance().getMerchantById(c, merchantId);
		SLocation location = SClientManager.getInstance().getLocationById(c, locationId);
		SEvent event = SClientManager.getInstance().getEventCampaignById(c, eventId);
		
		String result ="";
		try
		{
			// A null template throws here, and the catch turns the whole result into "".
			String msg = new String(templateMsg);
			String key;
			String value;
			
			key  = "\\*\\*\\*app_name\\*\\*\\*";
			value = Constants.Defaults.APP_NAME.getValue(c);
			msg = replaceAllPatren(msg, key, value);
			
			key = "\\*\\*\\*app_launcher_link\\*\\*\\*";
			value = Constants.Defaults.APP_LAUNCHER_LINK.getValue(c);
			msg = replaceAllPatren(msg, key, value);
			
			key = "\\*\\*\\*app_share_link\\*\\*\\*";
			value = Constants.Defaults.APP_SHARE_LINK.getValue(c);
			msg = replaceAllPatren(msg, key, value);
			
			key = "\\*\\*\\*app_Id\\*\\*\\*";
			value = c.getResources().getString(R.string.appid);
			// From here on, result holds the text so far. Each entity block starts from result,
			// chains its steps through msg and writes its last replacement back into result.
			result = replaceAllPatren(msg, key, value);
			
			// When an entity lookup returns null, its whole block is skipped, so that entity's
			// placeholders stay in the text unchanged.
			if (campaign!=null)
			{
				key = "\\*\\*\\*campaign_share_link\\*\\*\\*";
				value = campaign.getShareLink();
				msg = replaceAllPatren(result, key, value);
				
				key = "\\*\\*\\*campaign_name\\*\\*\\*";
				value = campaign.getName();
				msg = replaceAllPatren(msg, key, value);
				
				key = "\\*\\*\\*campaign_desc\\*\\*\\*";
				value = campaign.getDescription();
				msg = replaceAllPatren(msg, key, value);
				
				key = "\\*\\*\\*campaign_id\\*\\*\\*";
				value = "" + campaign.getId();
				msg = replaceAllPatren(msg, key, value);
				
				key = "\\*\\*\\*campaign_image\\*\\*\\*";
				// Only the first image is used, and a missing or empty image array blanks the
				// placeholder.
				if (campaign.getImages() != null && campaign.getImages().length > 0)
				{
					value = campaign.getImages()[0];
				}
				else
				{
					value = null;
				}
				result = replaceAllPatren(msg, key, value);
			}

			if (merchant!=null)
			{
				key = "\\*\\*\\*merchant_share_link\\*\\*\\*";
				value = merchant.getShareLink();
				msg = replaceAllPatren(result, key, value);

				key = "\\*\\*\\*merchant_name\\*\\*\\*";
				value = merchant.getName();
				msg = replaceAllPatren(msg, key, value);
				 
				key = "\\*\\*\\*merchant_desc\\*\\*\\*";
				value = merchant.getDescription();
				msg = replaceAllPatren(msg, key, value);
				
				key = "\\*\\*\\*merchant_id\\*\\*\\*";
				value = "" + merchant.getId();
				msg = replaceAllPatren(msg, key, value);
				
				key = "\\*\\*\\*merchant_image\\*\\*\\*";
				if (merchant.getImages() != null && merchant.getImages().length > 0)
				{
					value = merchant.getImages()[0];
				}
				else
				{
					value = null;
				}
				result = replaceAllPatren(msg, key, value);
			}

			if (location!=null)
			{
				key = "\\*\\*\\*location_share_link\\*\\*\\*";
				value = location.getShareLink();
				msg = replaceAllPatren(result, key, value);
				
				key = "\\*\\*\\*location_name\\*\\*\\*";
				value = location.getName();
				msg = replaceAllPatren(msg, key, value);
				
				key = "\\*\\*\\*location_desc\\*\\*\\*";
				value = location.getDescription();
				msg = replaceAllPatren(msg, key, value);
				
				key = "\\*\\*\\*location_id\\*\\*\\*";
				value = "" + location.getId();
				msg = replaceAllPatren(msg, key, value);
				
				key = "\\*\\*\\*location_image\\*\\*\\*";
				if (location.getImages() != null && location.getImages().length > 0)
				{
					value = location.getImages()[0];
				}
				else
				{
					value = null;
				}
				
				result = replaceAllPatren(msg, key, value);
			}
			
			if (event!=null)
			{
				key = "\\*\\*\\*event_share_link\\*\\*\\*";
				value = event.getShareLink();
				msg = replaceAllPatren(result, key, value);

				key = "\\*\\*\\*event_name\\*\\*\\*";
				value = event.getName();
				msg = replaceAllPatren(msg, key, value);

				key = "\\*\\*\\*event_desc\\*\\*\\*";
				value = event.getDescription();
				msg = replaceAllPatren(msg, key, value);
				
				key = "\\*\\*\\*event_id\\*\\*\\*";
				value = "" + event.getId();
				msg = replaceAllPatren(msg, key, value);

				key = "\\*\\*\\*event_image\\*\\*\\*";
				if (event.getImages() != null && event.getImages().length > 0)
				{
					value = event.getImages()[0];
				}
				else
				{
					value = null;
				}
				
				result = replaceAllPatren(msg, key, value);
			}

			// The organiser name is replaced last, so it also fills organiser placeholders that
			// came in through the entity fields above.
			if (organiserName!=null)
			{
				key = "\\*\\*\\*organiser_name\\*\\*\\*";
				value = organiserName;
				result = replaceAllPatren(result, key, value);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = "";
		}
		return result;
	} 
	/**
	 * Hides the soft keyboard only when a view has focus and that view has a window token;
	 * otherwise nothing happens. HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it
	 * explicitly.
	 */
	public static void hideKeyboard(Activity activity)
	{
		if (activity != null)
		{
			try
			{
				InputMethodManager inputManager = (InputMethodManager)
						activity.getSystemService(Context.INPUT_METHOD_SERVICE);

				if (inputManager != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null)
				{
					inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
			catch(Exception e)
			{}
		}
	}
	
	public static String getOutletFullName(Context c,SOutlet outlet)
	{
		String title = "";
		// A null outlet name returns "" even when a mall name could be appended; a null outlet
		// throws.
		if (outlet.getName() != null)
		{
			// The name is left out when it equals either listed brand spelling, ignoring case.
			if (!outlet.getName().equalsIgnoreCase("Rustans") &&
					!outlet.getName().equalsIgnoreCase("Rustan's"))
			{
				title = title + outlet.getName() + ", ";
			}
			
			// The mall name is appended only when this server setting is 1. For example, outlet
			// "Makati" with location "Mall" gives "Makati, Mall". With the setting off, the result
			// keeps its trailing ", ", as in "Makati, ".
			if (Constants.Defaults.APPEND_MALL_NAME_OUTLETS.getIntValue(c) == 1)
			{
				SLocation location = SClientManager.getInstance().getLocationById(c,outlet.getLocationId());
				
				if (location != null && location.getName() != null)
				{
					title = title + location.getName();
				}
			}
		}
		
		return title;
	}
	
	/**
	 * Orders two values ascending, a missing (null) one after any that is there, so that a sort
	 * by distance keeps its contract when some distances are unknown.
	 */
	public static <T extends Comparable<T>> int compareMissingLast(T lhs, T rhs) {
		// If exactly one side is null, the null side sorts after: (null, 5) gives 1, and (5, null)
		// gives -1. Two nulls compare as 0.
		if (lhs == null || rhs == null)
			return (lhs == null ? 1 : 0) - (rhs == null ? 1 : 0);
		return lhs.compareTo(rhs);
	}

	public static String toTitleCase(String givenString) {
	    // Splits on single spaces, so doubled spaces produce empty pieces. Those add extra spaces
	    // to the output, and trim removes spaces only at the ends. For example, "hELLO  world"
	    // becomes "Hello  World". A null input throws.
	    String[] arr = givenString.split(" ");
	    StringBuffer sb = new StringBuffer();

	    for (int i = 0; i < arr.length; i++) {
	        // Words longer than one character keep only their first letter in upper case and
	        // lower-case the rest; one-character pieces are simply upper-cased.
	        if (arr[i].length()>1)
	        {
	        	 sb.append(arr[i].substring(0, 1).toUpperCase()).append(arr[i].substring(1).toLowerCase()).append(" ");
	        }
	        else
	        {
	        	 sb.append(arr[i].toUpperCase()).append(" ");
	        }
	    }          
	    return sb.toString().trim();    
	}
	
	
	/**
	 * An open active session is closed and its cached token cleared. When there is no active
	 * session, a new one is created for the context, made active and then closed, which also
	 * clears any token cached from an earlier login.
	 */
	public static void callFacebookLogout(Context context) {
	    Session session = Session.getActiveSession();
	    if (session != null) {

	        if (!session.isClosed()) {
	            session.closeAndClearTokenInformation();
	        }
	    } else {

	        session = new Session(context);
	        Session.setActiveSession(session);

	        session.closeAndClearTokenInformation();

	    }

	}

}
