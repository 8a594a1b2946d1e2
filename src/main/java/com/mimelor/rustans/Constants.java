/*
 * Holds shared keys for intent extras, a server date pattern and two enums used across the app.
 * MenuType writes itself into an Intent or Bundle as its ordinal, under a key made from the enum's
 * class name plus an optional prefix. It reads that value back the same way and returns NONE when
 * nothing is stored. Defaults looks up configurable text by asking SClientManager for a server
 * default keyed by the constant's own name. If that lookup yields nothing it falls back to the app
 * name, the caller's default or a string resource. The numeric getters parse that text and return
 * zero when parsing fails.
 */
package com.mimelor.rustans;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mimelor.SClientManager;
import com.mimelor.utils.Utils;

public class Constants
{
	/**
	 * Pattern letters follow the SimpleDateFormat style: HH is a 24-hour clock, so "2 PM" comes
	 * out as 14.
	 */
	public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	// Menu Types
	public static enum MenuType
	{
		FEATURED, OFFERS, MY_COUPONS, STORE_DIRECTORY, WHATS_ON, VIEW_ON_MAP, CONCIERGE, CONNECT_WITH_US,

		INVITE_A_FRIEND, CLUB_313_MEMBERS, SIGN_IN, SETTINGS, CONTACT_US, FAQS, SIGN_OUT,

		CATEGORIES, BRANDS, PROMOTIONS, SELECT_A_MALL, STORE_FINDER,

		SETTINGS_HEADER, NONE, LOCATION;

		/**
		 * Nested enums report their binary name here (the outer class name, then '$', then
		 * MenuType). This gives every key a prefix that other extras are unlikely to share.
		 */
		private final static String name = MenuType.class.getName();

		private static String getKey(String prefixKey)
		{
			// A null prefix gives the bare class name. A prefix such as "Tab" is appended
			// directly, so one Intent can carry several independent MenuType values.
			return prefixKey != null ? name + prefixKey : name;
		}

		public void attachTo(Intent intent, String prefixKey)
		{
			// The value is stored as an ordinal, so inserting or reordering constants changes
			// which member an already stored number decodes to.
			intent.putExtra(getKey(prefixKey), this.ordinal());
		}

		public void attachTo(Bundle bundle, String prefixKey)
		{
			bundle.putInt(getKey(prefixKey), this.ordinal());
		}

		public static MenuType detachFrom(Intent intent, String prefixKey)
		{
			// A missing key yields NONE. A present key indexes values() with the stored ordinal,
			// so the number must lie between 0 and values().length - 1.
			return intent.hasExtra(getKey(prefixKey)) == false ? NONE : MenuType.values()[intent.getIntExtra(getKey(prefixKey), -1)];
		}

		public static MenuType detachFrom(Bundle bundle, String prefixKey)
		{
			// The Bundle variant has no key check and uses -1 as its marker for a missing key,
			// which then maps to NONE.
			int ordinal = bundle.getInt(getKey(prefixKey), -1);
			return ordinal == -1 ? NONE : MenuType.values()[ordinal];
		}
	}

	// Constants
	public static final String REQUEST_RESULT = "REQUEST_RESULT";

	public static final String PENDING_REQUESTED_MENUTYPE = "PENDING_REQUESTED_MENUTYPE";

	// GCM Constants
	public static final String INTENT_PARAM_PUSH_NOTIFICATION_TYPE = "PUSH_NOTIFICATION_TYPE";

	public static final String INTENT_PARAM_PUSH_NOTIFICATION_TYPE_COUPON = "INTENT_PARAM_PUSH_NOTIFICATION_TYPE_COUPON";

	public static final String INTENT_PARAM_PUSH_NOTIFICATION_TYPE_C = "PUSH_NOTIFICATION_TYPE_C";

	public static final String INTENT_PARAM_PUSH_NOTIFICATION_TYPE_EC = "PUSH_NOTIFICATION_TYPE_EC";

	public static final String INTENT_PARAM_PUSH_NOTIFICATION_ID = "PUSH_NOTIFICATION_ID";

	// URL Schemes
	public static final String INTENT_PARAM_URL_SCHEEM_TYPE = "INTENT_PARAM_URL_SCHEEM_TYPE";

	public static final String INTENT_PARAM_URL_SCHEEM_ID = "INTENT_PARAM_URL_SCHEEM_ID";

	// TrackAction

	public static final String INTENT_PARAM_TRACK_ACTION_TYPE_ALERT = "INTENT_PARAM_TRACK_ACTION_TYPE_ALERT";

	// Universal
	public static final String INTENT_PARAM_COUPON_ID = "COUPON_ID";

	public static final String INTENT_PARAM_CAMPAIGN_ID = "CAMPAIGN_ID";

	public static final String INTENT_PARAM_EVENT_ID = "EVENT_ID";

	public static final String INTENT_PARAM_MERCHANT_ID = "MERCHANT_ID";

	public static final String INTENT_PARAM_OUTLET_ID = "OUTLET_ID";

	public static final String INTENT_PARAM_CATEGORY_ID = "CATEGORY_ID";

	public static final String INTENT_PARAM_LOCATION_ID = "LOCATION_ID";

	public static final String INTENT_PARAM_COUPON_TYPE = "INTENT_PARAM_COUPON_TYPE";

	public static final String INTENT_PARAM_FOLLOW_TYPE = "FOLLOW_TYPE";

	public static final String INTENT_PARAM_FOLLOW_TYPE_CAMPAIGN = "FOLLOW_CAMPAIGN";

	public static final String INTENT_PARAM_FOLLOW_TYPE_EVENT = "FOLLOW_EVENT";

	public static final String INTENT_PARAM_FOLLOW_ID = "FOLLOW_ID";

	public static final String INTENT_PARAM_FOLLOW_TYPE_MERCHANT = "FOLLOW_MERCHANT";

	public static final String INTENT_PARAM_FOLLOW_TYPE_LOCATION = "LOCATION_MERCHANT";

	// Constants
	public static final boolean INTENT_PARAM_COUPON_TYPE_NEW = false;

	public static final boolean INTENT_PARAM_COUPON_TYPE_USED = true;

	public static final String INTENT_PARAM_SLEEP_TIME = "SLEEP_TIME";

	public static final String INTENT_PARAM_ACTIVE_MALLS = "INTENT_PARAM_ACTIVE_MALLS";

	public static final String INTENT_PARAM_SHOW_TITLE = "INTENT_PARAM_SHOW_TITLE";

	public static final String INTENT_PARAM_ACTIVE_CATEGORIES = "INTENT_PARAM_ACTIVE_CATEGORIES";

	public static final String INTENT_PARAM_CLOSE_AFTER_RESULT = "INTENT_PARAM_CLOSE_AFTER_RESULT";

	public static final String CLOSE_AFTER_COMPLETE = "CLOSE_AFTER_COMPLETE";

	public static final String[] SHARING_OPTIONS = new String[] { "Mail", "SMS", "Twitter", "WhatsApp" };

	public static final String[] PAYMENT_OPTIONS = new String[] { "Pay With PayPal", "Pay With Credit Card" };

	// Default values enums
	public static enum Defaults
	{
		/**
		 * Each constant's name() is sent verbatim as the lookup key in getValue, so renaming a
		 * constant changes the server key it queries.
		 */
		APP_NAME, PLAY_STORE_URL, APP_STORE_URL, PLAY_STORE_SHORT_URL, APP_STORE_SHORT_URL, APP_SHARE_LINK, APP_LAUNCHER_LINK, CONNECT_WITH_US, TERMS_OF_USE_URL, UNIVERSAL_TERMS_URL, FAQS_URL, CONTACT_US_MSG, PROFILE_UPDATE_MSG, FOLLOW_UPDATE_MSG, PASSWORD_RESET_MSG, COUPON_EXPIRED_MSG, NO_INTERNET_MSG, TIME_OUT_REQUEST_ERROR_MSG, NO_EVENT_MSG, EM_UNKNOWN, EM_UNKNOWN_HOST, EM_NOT_SIGNED_IN, EM_COUPON_ALLREADY_REDEEMED, EM_INVALID_REDEEMPTION_CODE, CAMP_EMAIL_SHARE_MSG, EVENT_EMAIL_SHARE_MSG, MERCH_EMAIL_SHARE_MSG, LOCA_EMAIL_SHARE_MSG, CAMP_EMAIL_SHARE_TITLE, EVENT_EMAIL_SHARE_TITLE, MERCH_EMAIL_SHARE_TITLE, LOCA_EMAIL_SHARE_TITLE, CAMP_SMS_SHARE_MSG, EVENT_SMS_SHARE_MSG, MERCH_SMS_SHARE_MSG, LOCA_SMS_SHARE_MSG, CAMP_WHTATSPP_SHARE_MSG, EVENT_WHTATSPP_SHARE_MSG, MERCH_WHTATSPP_SHARE_MSG, LOCA_WHTATSPP_SHARE_MSG, CAMP_TWITTER_SHARE_MSG, EVENT_TWITTER_SHARE_MSG, MERCH_TWITTER_SHARE_MSG, LOCA_TWITTER_SHARE_MSG, CAMP_FB_SHARE_NAME, EVENT_FB_SHARE_NAME, MERCH_FB_SHARE_NAME, LOCA_FB_SHARE_NAME, CAMP_FB_SHARE_CAPTION, EVENT_FB_SHARE_CAPTION, MERCH_FB_SHARE_CAPTION, LOCA_FB_SHARE_CAPTION, CAMP_FB_SHARE_DESC, EVENT_FB_SHARE_DESC, MERCH_FB_SHARE_DESC, LOCA_FB_SHARE_DESC, CAMP_FB_SHARE_LINK, EVENT_FB_SHARE_LINK, MERCH_FB_SHARE_LINK, LOCA_FB_SHARE_LINK, CAMP_FB_SHARE_IMAGE, EVENT_FB_SHARE_IMAGE, MERCH_FB_SHARE_IMAGE, LOCA_FB_SHARE_IMAGE, BUY_NOW_OFFER_VALUE_FORMAT, BUY_NOW_OFFER_CURRENCY_SYMBOL, RESET_PASSWORD_SUCCESS_MSG, SELECT_LOCATION_MSG, MERCHANT_DETAIL_IMAGE_RATION, LOCATION_DETAIL_IMAGE_RATION, ADDED_EVENT_TO_CAL_MSG, APPEND_MALL_NAME_OUTLETS, EXPIRY_ALERTS_TURN_ON_MSG, NOT_FOLLOWING_MSG, OFFER_LISTING_HEADER_RATIO, OFFER_LISTING_HEADER_IMAGE, EVENT_LISTING_HEADER_RATIO, EVENT_LISTING_HEADER_IMAGE, BRAND_LISTING_HEADER_IMAGE, BRAND_LISTING_HEADER_RATIO;

		public String getValue(Context context)
		{
			// The empty-string default means this overload returns "" rather than null when no
			// server value exists.
			return getValue(context, "");
		}

		public int getIntValue(Context context)
		{
			String val = getValue(context);
			// If the text does not parse, i stays 0. For example "12" gives 12, while "" or "abc"
			// gives 0. A null value also ends up as 0, because Integer.parseInt rejects null with
			// an exception that is caught here.
			int i = 0;
			try
			{
				i = Integer.parseInt(val);
			}
			catch (Exception e)
			{
			}
			return i;
		}

		public float getFloatValue(Context context)
		{
			String val = getValue(context);
			// This follows the same scheme as getIntValue: "1.5" gives 1.5f, and any failed parse
			// leaves 0.0f.
			float f = 0.0f;
			try
			{
				f = Float.parseFloat(val);
			}
			catch (Exception e)
			{
			}
			return f;
		}

		public String getValue(Context context, String defaultValue)
		{
			String value = null;

			// APP_NAME ignores defaultValue entirely and falls back to the application's name
			// instead.
			if (this == APP_NAME)
			{
				try
				{
					// Any exception from the lookup is swallowed. That leaves value null, so the
					// fallback on the next statement applies.
					value = SClientManager.getInstance().getServerDefault(context, name());
				}
				catch (Exception e)
				{
				}
				value = value != null ? value : Utils.getAppName(context);
			}
			else
			{
				try
				{
					value = SClientManager.getInstance().getServerDefault(context, name());
				}
				catch (Exception e)
				{
				}

				// A null defaultValue keeps value null here, which is the only route into the
				// NO_INTERNET_MSG branch below.
				value = value != null ? value : defaultValue;

				// This string resource is used only when both the server lookup and the caller's
				// default are null. Calls through getValue(context) pass "", so they never reach
				// it.
				if (this == NO_INTERNET_MSG && value == null)
				{
					value = context.getResources().getString(R.string.no_internet_connectivity_msg);
				}
			}

			return value;
		}
	}
}
