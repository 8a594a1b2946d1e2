/*
 * Builds, signs and posts JSON requests to one remote endpoint and turns each JSON reply into
 * typed GResponse objects with Gson. Every request method follows the same path. getParams creates
 * a PostBody carrying the app id, device id and the ServiceType's service name. The method then
 * fills the request-specific params, adding the signed-in user's info where one is required, and
 * requestService signs and posts the body before the reply is parsed. Methods that need a user
 * throw NotSignedInException before any network work when the user is null. SAsyncTask runs a
 * caller-supplied job on a new thread and hands its outcome to a listener, optionally on an
 * Activity's UI thread.
 */
package com.mimelor;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mimelor.SClientManager.TrackActionType;
import com.mimelor.SClientManager.TrackObjectType;
import com.mimelor.exception.NoInternetConnectionException;
import com.mimelor.exception.NotSignedInException;
import com.mimelor.internal.DateTimeSerializer;
import com.mimelor.internal.PostBody;
import com.mimelor.internal.PostBody.SParams;
import com.mimelor.internal.ServiceResponse.GConfirmPaymentCoupon;
import com.mimelor.internal.ServiceResponse.GCreateCoupon;
import com.mimelor.internal.ServiceResponse.GData;
import com.mimelor.internal.ServiceResponse.GDataLocationOutlet;
import com.mimelor.internal.ServiceResponse.GGetAddressMetaData;
import com.mimelor.internal.ServiceResponse.GGetConfigrations;
import com.mimelor.internal.ServiceResponse.GGetCoupons;
import com.mimelor.internal.ServiceResponse.GGetEventCampaigns;
import com.mimelor.internal.ServiceResponse.GGetUserFollow;
import com.mimelor.internal.ServiceResponse.GMakePaymentCoupon;
import com.mimelor.internal.ServiceResponse.GResponse;
import com.mimelor.internal.ServiceResponse.ResponseData;
import com.mimelor.internal.Utility;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCampaign.PaymentMethod;
import com.mimelor.model.SCategory;
import com.mimelor.model.SEvent;
import com.mimelor.model.SFeaturedCampaign;
import com.mimelor.model.SFollow;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SUser;
import com.mimelor.model.SUser.AccountType;
import com.mimelor.model.SUser.Gender;
import com.mimelor.model.SUser.Preference;
import com.mimelor.model.SUser.PreferenceStatus;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * All configuration fields are final and set once in the constructor, so one instance can serve
 * every request method without further setup.
 */
class SServiceHandler {
	/**
	 * Default timeout handed to the HTTP call for most requests. The four constants below give
	 * coupon creation, payment, redemption and payment confirmation three times this value, 60000
	 * against 20000.
	 */
	public static final int TIMEOUT = 20000;
	public static final int CREATE_COUPON_SERVICE_TIMEOUT = 60000;
	public static final int  MAKE_PAYMENT_SERVICE_TIMEOUT = 60000;
	public static final int REDEEM_SERVICE_TIMEOUT = 60000;
	public static final int CONFIRM_PAYMENT_SERVICE_TIMEOUT = 60000;
	
	private static final String TAG = "SServiceHandler";

	/**
	 * The single endpoint that requestService posts every request to.
	 */
	private final String accessUrl;
	
	private final String accessUrlSecondary;
	
	/**
	 * Copied into every new PostBody by getParams, together with deviceId.
	 */
	private final String appId;
	
	/**
	 * Both keys are concatenated into the request hash. Only publicKey is also passed to the HTTP
	 * call; privateKey never leaves the hash.
	 */
	private final String publicKey;

	private final String deviceId;
	
	private final String privateKey;
	
	/**
	 * The argument order puts privateKey before publicKey, while the fields are declared the other
	 * way round. Swapping them at a call site still compiles but changes every request signature.
	 */
	public SServiceHandler(String accessUrl,
			 			   String accessUrlSecondary,
			               String appId,
			               String privateKey,
			               String publicKey, 
			               String deviceId) {
		this.appId = appId;
		this.privateKey = privateKey;
		this.accessUrl = accessUrl;
		this.accessUrlSecondary = accessUrlSecondary;
		this.publicKey = publicKey;
		this.deviceId = deviceId;
	}

	/**
	 * Completes and sends a prepared PostBody and returns the raw reply text from
	 * Utility.makeHttpsPOSTRequest. It mutates the caller's body: it fills a missing token, then
	 * sets auth and, when a user is signed in, endUserId. Callers must finish setting params
	 * before calling it, because the hash is taken from the params JSON at that moment.
	 */
	private String requestService(Context c, PostBody requestBody, int timeout)
			throws NoInternetConnectionException, SocketTimeoutException,
			UnknownHostException {
		
		//Add GCM push token if params does not have one
		if (requestBody.params.token == null) 
		{
			// This runs before the params JSON is read for the hash. A null token from any caller,
			// for example requestConfirmPaymentCoupon or requestAddUserDevice, is therefore
			// replaced with the push token before signing.
			requestBody.params.token = SClientManager.getInstance().getGCMPushToken( c );
		}
		
		// The connectivity check happens before the timestamp and hash are built, so an offline
		// call throws NoInternetConnectionException with the body unsigned.
		if (!Utility.isConnectedToInternet(c)) {
			throw new NoInternetConnectionException();
		}

		// A single timestamp string is used both in the hash and as an argument to the POST call,
		// so the two always agree; taking a second Date for the call could make them differ.
		Date date = new Date();
		String timeStr = Utility.getDateAsString(date);
		// auth is the MD5 of publicKey, privateKey, the params JSON and timeStr joined in that
		// order. Any change to params after this line would leave the hash stale.
		String auth = Utility.getMD5String(publicKey + privateKey
				+ requestBody.getParamsJson() + timeStr);
		requestBody.auth = auth;

		// endUserId is written onto the body itself after the hash is computed, not into params.
		if (SClientManager.getInstance().isSignedIn( c )) 
		{
			requestBody.endUserId = SClientManager.getInstance().getUserId( c );
		}
		
		String requestBodyStr = Utility.getJson(requestBody);
		// The body carries credentials and the request signature, so it is not logged
		Log.d(TAG, "Requesting . . .");
		String responseStr = Utility.makeHttpsPOSTRequest(c, accessUrl,
				requestBodyStr, timeStr, publicKey, timeout);
		Log.d(TAG, "response . . . :" + responseStr);

		return responseStr;
	}
	
	/**
	 * Starts a fresh PostBody for one request. It returns null only for a null reqType or a null
	 * service name. Every current ServiceType constant maps to a name, so callers passing a
	 * constant get a body and dereference it directly.
	 */
	private PostBody getParams(ServiceType reqType) {
		if (reqType != null) {
			String serviceName = reqType.serviceName();
			if (serviceName != null) {
				return new PostBody(appId, serviceName, deviceId);
			}
			
		}
		return null;
	}
	
	/**
	 * Generic fetch for the sync services whose reply has the GResponse<GData<T>> shape. Only five
	 * ServiceTypes are accepted. GetLocations is pointed to requestLocationOutletData, and any
	 * other type is logged and yields null. lastSyncTime is forwarded in params.
	 */
	protected <T> GResponse<GData<T>> requestData(Context c,
											  	  String lastSyncTime,
											  	  ServiceType reqType,
											  	  Class<T> responseClassType) 
													  throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
		// These are the five accepted types; every other value falls to the two branches at the
		// end of the method.
		if (   (reqType == ServiceType.GetActiveCampaigns)
			|| (reqType == ServiceType.GetCategories)
			|| (reqType == ServiceType.GetActiveEventCampaigns)
		    || (reqType == ServiceType.GetActiveFeaturedCampaigns)
		    || (reqType == ServiceType.GetMerchants) ) {
			java.lang.reflect.Type type = null;

			// T is erased at run time, so the concrete Gson type is picked by comparing
			// responseClassType. For example, GetCategories with SCategory.class parses as
			// GResponse<GData<SCategory>>. The ServiceType and the class are not cross-checked, so
			// pairing them correctly is up to the caller.
			if (responseClassType == SCampaign.class) {
				type = new TypeToken<GResponse<GData<SCampaign>>>() {}.getType();
			} 
			else if (responseClassType == SCategory.class) {
				type = new TypeToken<GResponse<GData<SCategory>>>() {}.getType();
			}
			else if (responseClassType == SEvent.class) {
				type = new TypeToken<GResponse<GData<SEvent>>>() {}.getType();
			}
			else if (responseClassType == SMerchant.class) {
				type = new TypeToken<GResponse<GData<SMerchant>>>() {}.getType();
			}
			else if (responseClassType == SFeaturedCampaign.class) {
				type = new TypeToken<GResponse<GData<SFeaturedCampaign>>>(){}.getType();
			}				
			else if (responseClassType != null) {
				// The new Throwable is passed only so that the log entry records the caller's
				// stack trace.
				Log.wtf(TAG, "requestData: Not applicable for : "
							  + responseClassType.getName(), new Throwable());
			} else {
				Log.wtf(TAG, "requestData: Not applicable", new Throwable());
			}

			// getParams returns a body here because reqType is one of the five constants, each of
			// which has a service name.
			PostBody postbody = getParams(reqType);
			postbody.params.lastSyncTime = lastSyncTime;
			String json = requestService(c, postbody, TIMEOUT);
			// A null reply skips parsing and reaches the final return null; a parse failure is
			// printed and also ends in null.
			if (json != null) {
				try	{
					// Registers DateTimeSerializer for Date fields; the plain new Gson() used by
					// most methods below has no such adapter.
					GsonBuilder gson = new GsonBuilder( );
					gson.registerTypeAdapter(Date.class, new DateTimeSerializer());
					return gson.create().fromJson(json,
								type);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else if (reqType == ServiceType.GetLocations) {
			// GetLocations replies use the separate GDataLocationOutlet shape, which
			// requestLocationOutletData parses.
			Log.wtf(TAG, "Use other method for getLocaitons : " + reqType.name(), new Throwable());
		}
		else {
			Log.wtf(TAG, "Not a get service: " + reqType.name(), new Throwable());
		}

		return null;
	}
	
	/**
	 * Fetches outlet locations using lastSyncTime, with the Date adapter registered. There is no
	 * explicit null check on json. Gson returns null for null input, and any parse exception
	 * leaves response null, so the caller sees null in both cases.
	 */
	protected GResponse<GDataLocationOutlet> requestLocationOutletData(Context c,
																	   String lastSyncTime)
																	   throws NoInternetConnectionException,
																	          SocketTimeoutException,
																	          UnknownHostException {
		PostBody postbody = getParams(ServiceType.GetLocations);
		postbody.params.lastSyncTime = lastSyncTime;
		String json = requestService(c, postbody, TIMEOUT);

		java.lang.reflect.Type type = new TypeToken<GResponse<GDataLocationOutlet>>() {}.getType();
		GResponse<GDataLocationOutlet> response = null;
		
		try	{
			GsonBuilder gson = new GsonBuilder( );
			gson.registerTypeAdapter(Date.class, new DateTimeSerializer());
			response = gson.create().fromJson(json, type);
		} catch (Exception e) {
			// pass
		}
		
		return response;
	}
	
	/**
	 * Fetches active event campaigns into the GGetEventCampaigns shape. requestData, by contrast,
	 * parses the same ServiceType into the GData list shape when given SEvent.class.
	 */
	protected GResponse<GGetEventCampaigns> requestEventCampaigns(Context c,
			   													  String lastSyncTime) 
			   													  throws NoInternetConnectionException, 
			   													  		 SocketTimeoutException, 
			   													  		 UnknownHostException {
		PostBody postbody = getParams(ServiceType.GetActiveEventCampaigns);
		postbody.params.lastSyncTime = lastSyncTime;
		String json = requestService(c, postbody, TIMEOUT);

		java.lang.reflect.Type type = new TypeToken<GResponse<GGetEventCampaigns>>() {}.getType();
		GResponse<GGetEventCampaigns> response = null;
		
		try	{
			GsonBuilder gson = new GsonBuilder( );
			gson.registerTypeAdapter(Date.class, new DateTimeSerializer());
			response = gson.create().fromJson(json, type);
		} catch (Exception e) {
			// pass
		}
		
		return response;
	}
	
	/**
	 * Fetches the signed-in user's coupons. A null user throws NotSignedInException before a body
	 * is built or connectivity is checked. Otherwise the user's info is attached first, then
	 * lastSyncTime is added. The reply is parsed with DateTimeSerializer for Date fields, and
	 * parse errors are printed and return null.
	 */
	protected GResponse<GGetCoupons> requestCoupons(Context c, String lastSyncTime, SUser user) throws NoInternetConnectionException,
			NotSignedInException, SocketTimeoutException, UnknownHostException {
		if (user == null) {
			throw new NotSignedInException();
		}
		
		ServiceType reqType = ServiceType.GetCoupons;
		PostBody postbody = getParams(reqType);
		user.attachUserInfo(postbody);
		
		postbody.params.lastSyncTime = lastSyncTime;
		
		String json = requestService(c, postbody, TIMEOUT);
		
		java.lang.reflect.Type type = new TypeToken<GResponse<GGetCoupons>>() {}.getType();
		GResponse<GGetCoupons> response = null;
		
		try	{
			GsonBuilder gson = new GsonBuilder( );
			gson.registerTypeAdapter(Date.class, new DateTimeSerializer());
			response = gson.create().fromJson(json, type);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;		
	}

	/**
	 * Requests a coupon for campaignId with the chosen payment method and coordinates, under the
	 * 60000 create-coupon timeout. This method takes latitude before longitude, while redeem,
	 * confirm-payment and tracking take longitude first. A null reply or unparseable JSON both
	 * give null.
	 */
	protected GResponse<GCreateCoupon> requestCreateCoupon(Context c,
														   SUser user,
														   Integer campaignId,
														   PaymentMethod paymentMethod,
														   Double latitude, Double longitude) throws NoInternetConnectionException,
			NotSignedInException, SocketTimeoutException, UnknownHostException {
		if (user == null) {
			throw new NotSignedInException();
		}
		
		ServiceType reqType = ServiceType.CreateCoupon;
		PostBody postbody = getParams(reqType);
		user.attachUserInfo(postbody);
		
		postbody.params.campaignId = campaignId;
		postbody.params.paymentMethod = paymentMethod;
		postbody.params.longitude = longitude;
		postbody.params.latitude = latitude;
		
		String json = requestService(c, postbody, CREATE_COUPON_SERVICE_TIMEOUT);
		
		java.lang.reflect.Type type = new TypeToken<GResponse<GCreateCoupon>>() {}.getType();
		GResponse<GCreateCoupon> response = null;
		
		try	{
			response = new Gson().fromJson(json, type);
		} catch (Exception e) {
			// pass
		}
		
		return response;
	}
	
	/**
	 * Redeems couponId with its redemption code under the redeem timeout. The redemption time
	 * comes from the caller's Date, formatted by Utility.getDateAsString, and is separate from the
	 * timestamp requestService uses for signing. Coordinates are taken longitude first.
	 */
	protected GResponse<ResponseData> requestRedeemCoupon(Context c,
														  SUser user,
			 											  Integer couponId,
			 											  String redemptionCode,
			 											  Date redemptionTimestamp,
			 											  Double longitude,
			 											  Double latitude) 
			 											  throws NoInternetConnectionException, 
			 											  		 NotSignedInException, 
			 											  		 SocketTimeoutException, 
			 											  		 UnknownHostException {
		
		if (user == null) {
			throw new NotSignedInException();
		}
		
		ServiceType reqType = ServiceType.RedeemCoupon;
		PostBody postbody = getParams(reqType);
		user.attachUserInfo(postbody);
		
		postbody.params.couponId = couponId;
		postbody.params.redemptionCode = redemptionCode;			
		postbody.params.longitude = longitude;
		postbody.params.latitude = latitude;
		postbody.params.timestamp = Utility.getDateAsString(redemptionTimestamp);			
		
		String json = requestService(c, postbody, REDEEM_SERVICE_TIMEOUT);
		
		java.lang.reflect.Type type = new TypeToken<GResponse<ResponseData>>(){}.getType();
		GResponse<ResponseData> response = null;
		
		try	{
			response = new Gson().fromJson(json, type);
		} 
		catch (Exception e) {
			// pass
		}
		
		return response;		
	}
	
	/**
	 * Redeems a coupon that was queued while offline, using the user
	 * credentials stored with the queued request instead of the current user.
	 */
	protected GResponse<ResponseData> requestRedeemOfflineCoupon(Context c,
			 													 SParams postParams) 
																	  throws NoInternetConnectionException, 
																			 NotSignedInException, 
																			 SocketTimeoutException, 
																			 UnknownHostException {
		
		// Builds the same RedeemCoupon body as requestRedeemCoupon but copies every field from the
		// queued SParams, including the timestamp already stored as a string. No SUser is
		// involved, and this method itself never throws NotSignedInException.
		ServiceType reqType = ServiceType.RedeemCoupon;
		PostBody postbody = getParams(reqType);
		
		// Attach the offline requests user info.
		postbody.params.userEmail = postParams.userEmail;
		// The stored password is copied as is, with no MD5 step; requestGetUserDetails and
		// requestCreateUser instead hash the plain password they receive.
		postbody.params.password = postParams.password;
		postbody.params.accountType = postParams.accountType;
			
		postbody.params.couponId = postParams.couponId;
		postbody.params.redemptionCode = postParams.redemptionCode;			
		postbody.params.longitude = postParams.longitude;
		postbody.params.latitude = postParams.latitude;
		postbody.params.timestamp = postParams.timestamp;			
		
		String json = requestService(c, postbody, REDEEM_SERVICE_TIMEOUT);
		
		java.lang.reflect.Type type = new TypeToken<GResponse<ResponseData>>(){}.getType();
		GResponse<ResponseData> response = null;
		
		try	{
			response = new Gson().fromJson(json, type);
		} 
		catch (Exception e) {
			// pass
		}
		
		return response;
	}
	
	/**
	 * Revokes the user's coupon purchase for campaignId under the default timeout. It returns the
	 * generic ResponseData result, or null when the reply is missing or unparseable.
	 */
	protected GResponse<ResponseData> requestRevokePurchaseCoupon(Context c,
																  SUser user,
																  Integer campaignId) throws NoInternetConnectionException,
			NotSignedInException, SocketTimeoutException, UnknownHostException {
			if (user == null) {
				throw new NotSignedInException();
			}
			
			ServiceType reqType = ServiceType.RevokeCouponPurchase;
			PostBody postbody = getParams(reqType);
			user.attachUserInfo(postbody);
			
			postbody.params.campaignId = campaignId;
			
			String json = requestService(c, postbody, TIMEOUT);
			
			java.lang.reflect.Type type = new TypeToken<GResponse<ResponseData>>() {}.getType();
			GResponse<ResponseData> response = null;
			
			try	{
				response = new Gson().fromJson(json, type);
			} catch (Exception e) {
				// pass
			}
			
			return response;		
	}
	
	/**
	 * Sends transactionId and paymentMethod for the signed-in user under the 60000 payment timeout
	 * and parses the reply as GMakePaymentCoupon.
	 */
	protected GResponse<GMakePaymentCoupon> requestMakePaymentCoupon(Context c,
																	 SUser user,
																	 Integer transactionId,
																	 PaymentMethod paymentMethod)
																	 throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
		
		if (user == null) {
			throw new NotSignedInException();
		}
		
		ServiceType reqType = ServiceType.MakePaypalPayment;
		PostBody postbody = getParams(reqType);
		user.attachUserInfo(postbody);
		
		postbody.params.transactionId = transactionId;
		postbody.params.paymentMethod = paymentMethod;

		String json = requestService(c, postbody, MAKE_PAYMENT_SERVICE_TIMEOUT);
		
		java.lang.reflect.Type type = new TypeToken<GResponse<GMakePaymentCoupon>>() {}.getType();
		GResponse<GMakePaymentCoupon> response = null;
		
		try	{
			response = new Gson().fromJson(json, type);
		} catch (Exception e) {
			// pass
		}
		
		return response;		
	}
	
	/**
	 * Sends transactionId, token and coordinates, longitude first, under the confirm-payment
	 * timeout. The token is set after attachUserInfo. If the caller passes null, requestService
	 * substitutes the push token before signing.
	 */
	protected GResponse<GConfirmPaymentCoupon> requestConfirmPaymentCoupon(Context c,
																  		   SUser user,
																  		   Integer transactionId,
																  		   String token,
																  		   Double longitude,
																  		   Double latitude)
			throws NoInternetConnectionException,
			NotSignedInException, SocketTimeoutException, UnknownHostException {
		if (user == null) {
			throw new NotSignedInException();
		}
		
		ServiceType reqType = ServiceType.ConfirmPaypalPayment;
		PostBody postbody = getParams(reqType);
		user.attachUserInfo(postbody);
		
		postbody.params.transactionId = transactionId;
		postbody.params.token = token;
		postbody.params.longitude = longitude;
		postbody.params.latitude = latitude;
		
		String json = requestService(c, postbody, CONFIRM_PAYMENT_SERVICE_TIMEOUT);
		
		java.lang.reflect.Type type = new TypeToken<GResponse<GConfirmPaymentCoupon>>() {}.getType();
		GResponse<GConfirmPaymentCoupon> response = null;
		
		try	{
			response = new Gson().fromJson(json, type);
		} catch (Exception e) {
			// pass
		}
		
		return response;		
	}

	/**
	 * Sends the whole followList in one request as followUpdateList, with the list object placed
	 * in params as given.
	 */
	protected GResponse<ResponseData> requestSetUserFollow(Context c,
			  											   SUser user,
			  											   ArrayList<SFollow> followList) 
			  													  throws NoInternetConnectionException,
																	 NotSignedInException, 
																	 SocketTimeoutException, 
																	 UnknownHostException {

		if (user == null) {
			throw new NotSignedInException();
		}

		ServiceType reqType = ServiceType.SetUserFollow;
		PostBody postbody = getParams(reqType);
		user.attachUserInfo(postbody);

		postbody.params.followUpdateList = followList;

		String json = requestService(c, postbody, TIMEOUT);

		java.lang.reflect.Type type = new TypeToken<GResponse<ResponseData>>() {
		}.getType();
		GResponse<ResponseData> response = null;

		try {
			response = new Gson().fromJson(json, type);
		} catch (Exception e) {
			// pass
		}

		return response;
	}
	
	/**
	 * Attaches only the user's info; no other params are set before the request.
	 */
	protected GResponse<GGetUserFollow> requestGetUserFollow(Context c, SUser user)
			throws NoInternetConnectionException, NotSignedInException, SocketTimeoutException, UnknownHostException {
		
		if (user == null) {
			throw new NotSignedInException();
		}
		
		ServiceType reqType = ServiceType.GetUserFollowList;
		PostBody postbody = getParams(reqType);
		user.attachUserInfo(postbody);		
		
		String json = requestService(c, postbody, TIMEOUT);
		
		java.lang.reflect.Type type = new TypeToken<GResponse<GGetUserFollow>>() {}.getType();
		GResponse<GGetUserFollow> response = null;
		
		try	{			
			response = new Gson().fromJson(json, type);
		} catch (Exception e) {
			e.printStackTrace();			
		}
		
		return response;
	}
		
	/**
	 * Needs no SUser; only userEmail is added to params. requestService still adds endUserId when
	 * someone is signed in on the device.
	 */
	protected GResponse<ResponseData> requestForgotPassword(Context c, String userEmail) 
			 													throws NoInternetConnectionException,
			 													SocketTimeoutException, 
			 													UnknownHostException {
		
		ServiceType reqType = ServiceType.ForgotPassword;
		PostBody postbody = getParams(reqType);
		postbody.params.userEmail = userEmail;
		
		String json = requestService(c, postbody, TIMEOUT);
		
		java.lang.reflect.Type type = new TypeToken<GResponse<ResponseData>>() {}.getType();
		GResponse<ResponseData> response = null;
		
		try	{
			response = new Gson().fromJson(json, type);
		} catch (Exception e) {
			// pass
		}
		
		return response;
	}

	/**
	 * The new password is MD5-hashed on the device before sending. The caller's token goes into
	 * the same params field that requestService would otherwise fill with the push token.
	 */
	protected GResponse<ResponseData> requestRestPassword(Context c, String token,
															  String newPassword) 
																  throws NoInternetConnectionException,
																  SocketTimeoutException,
																  UnknownHostException {
		
		ServiceType reqType = ServiceType.ResetPassword;
		PostBody postbody = getParams(reqType);
		String md5 = Utility.getMD5String(newPassword);
		postbody.params.newPassword = md5;
		postbody.params.token = token;
		
		String json = requestService(c, postbody, TIMEOUT);
		
		java.lang.reflect.Type type = new TypeToken<GResponse<ResponseData>>() {}.getType();
		GResponse<ResponseData> response = null;
		
		try	{
			response = new Gson().fromJson(json, type);
		} catch (Exception e) {
			// pass
		}
		
		return response;
	}
	
	/**
	 * Sends the full preferences list as given; each map pairs a Preference with a
	 * PreferenceStatus, the same shape requestCreateUser builds.
	 */
	protected GResponse<ResponseData> requestUpdateUserPreference(Context c,
																  SUser user,
																  String token,
																  ArrayList<HashMap<Preference, PreferenceStatus>> preferences)
																  throws NoInternetConnectionException,
																  		 NotSignedInException,
																  		 SocketTimeoutException, 
																  		 UnknownHostException {

		if (user == null) {
			throw new NotSignedInException();
		}
		
		ServiceType reqType = ServiceType.UpdateUserPreference;
		PostBody postbody = getParams(reqType);
		user.attachUserInfo(postbody);
		
		postbody.params.token = token;
		postbody.params.preferences = preferences;
		
		String json = requestService(c, postbody, TIMEOUT);
		
		java.lang.reflect.Type type = new TypeToken<GResponse<ResponseData>>() {}.getType();
		GResponse<ResponseData> response = null;
		
		try	{
			response = new Gson().fromJson(json, type);
		} catch (Exception e) {
			// pass
		}
		
		return response;
	}

	/**
	 * Registers the given token and version with no user info attached. A null token is replaced
	 * with the push token in requestService.
	 */
	protected GResponse<ResponseData> requestAddUserDevice(Context c,
														   String token,
														   String version) 
														   throws NoInternetConnectionException,
														   		  SocketTimeoutException, 
														   		  UnknownHostException {

		ServiceType reqType = ServiceType.AddUserDevice;
		PostBody postbody = getParams(reqType);
	
		postbody.params.token = token;
		postbody.params.version = version;
		
		String json = requestService(c, postbody, TIMEOUT);
		
		java.lang.reflect.Type type = new TypeToken<GResponse<ResponseData>>() {}.getType();
		GResponse<ResponseData> response = null;
		
		try	{
			response = new Gson().fromJson(json, type);
		} catch (Exception e) {
			// pass
		}
		
		return response;
	}
	
	/**
	 * User info is attached only when a user is given, so activity can be reported without sign-in
	 * and no NotSignedInException is declared. Coordinates are taken longitude first.
	 */
	protected GResponse<ResponseData> requestTrackActivity(Context c,
														   SUser user,
														   TrackActionType actionType,
														   TrackObjectType objectType,
														   Integer objectId,
														   Double longitude, Double latitude) 
														   throws NoInternetConnectionException,
														   		  SocketTimeoutException, 
														   		  UnknownHostException {

		ServiceType reqType = ServiceType.TrackActivity;
		PostBody postbody = getParams(reqType);
		if(null != user){
			user.attachUserInfo(postbody);
		}
		postbody.params.actionType = actionType;
		postbody.params.objectType = objectType;
		postbody.params.objectId = objectId;
		postbody.params.longitude = longitude;
		postbody.params.latitude = latitude;
		
		String json = requestService(c, postbody, TIMEOUT);
		
		java.lang.reflect.Type type = new TypeToken<GResponse<ResponseData>>() {}.getType();
		GResponse<ResponseData> response = null;
		
		try	{
			response = new Gson().fromJson(json, type);
		} catch (Exception e) {
			// pass
		}
		
		return response;
	}
	
	/**
	 * Copies each form field into params unchanged; no user is required.
	 */
	protected GResponse<ResponseData> requestContactUs(Context c,
													   String title,
			 										   String name,
			 										   String email,
			 										   String inquirytype,
			 										   String details,
			 										   String phoneno, 
			 										   Integer locationId) 
			 										   throws NoInternetConnectionException,
			 										   		  SocketTimeoutException, 
			 										   		  UnknownHostException {

		ServiceType reqType = ServiceType.ContactUs;
		PostBody postbody = getParams(reqType);
	
		postbody.params.title = title;
		postbody.params.name = name;
		postbody.params.email = email;
		postbody.params.inquirytype = inquirytype;
		postbody.params.details = details;
		postbody.params.phoneno = phoneno;
		postbody.params.locationId = locationId;
		
		String json = requestService(c, postbody, TIMEOUT);
		
		java.lang.reflect.Type type = new TypeToken<GResponse<ResponseData>>() {}.getType();
		GResponse<ResponseData> response = null;
		
		try	{
			response = new Gson().fromJson(json, type);
		} catch (Exception e) {
			// pass
		}
		
		return response;
	}

	/**
	 * Looks up a user by credentials. The plain password is MD5-hashed here, so callers pass the
	 * raw value. params.deviceId comes from the argument and is separate from the handler's own
	 * deviceId given to the PostBody constructor. Parse errors are printed and return null.
	 */
	protected GResponse<SUser> requestGetUserDetails(Context c,
												  	 String useremail, 
												  	 String password, 
												  	 AccountType accountType,
												  	 String token,
												  	 String deviceId)
												  	 throws NoInternetConnectionException,
												  	 		SocketTimeoutException, 
												  	 		UnknownHostException {
		
		ServiceType reqType = ServiceType.GetUserDetails;
		PostBody postbody = getParams(reqType);
		postbody.params.userEmail = useremail;
		postbody.params.password = Utility.getMD5String(password);
		postbody.params.accountType = accountType;
		postbody.params.token = token;
		postbody.params.deviceId = deviceId;
		
		String json = requestService(c, postbody, TIMEOUT);
		
		java.lang.reflect.Type type = new TypeToken<GResponse<SUser>>() {}.getType();
		GResponse<SUser> response = null;
		
		try	{
			response = new Gson().fromJson(json, type);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}

	/**
	 * Registers a new account. Before sending, the password is MD5-hashed and dob is formatted
	 * with Utility.getDateAsString; latitude comes before longitude here.
	 */
	protected GResponse<SUser> requestCreateUser(Context c,
										 		 String useremail,
										 		 String password,
										 		 AccountType accountType,
										 		 String givenName,
										 		 String familyName,
										 		 String token,
										 		 Double latitude,
										 		 Double longitude,
										 		 Gender gender,
										 		 Date dob,
										 		 String phoneNo,
										 		 String membershipId,
										 		 boolean acceptEmailNotifications) 
										 				 throws NoInternetConnectionException,
										 				 		SocketTimeoutException, 
										 				 		UnknownHostException {
		
		ServiceType reqType = ServiceType.CreateUser;
		PostBody postbody = getParams(reqType);
		postbody.params.userEmail = useremail;
		postbody.params.password = Utility.getMD5String(password);
		postbody.params.accountType = accountType;
		postbody.params.givenName = givenName;
		postbody.params.familyName = familyName;
		postbody.params.token = token;
		postbody.params.latitude = latitude;
		postbody.params.longitude = longitude;
		postbody.params.gender = gender;
		postbody.params.dob = Utility.getDateAsString(dob);
		postbody.params.phoneno = phoneNo;
		postbody.params.membershipId = membershipId;
		// acceptEmailNotifications becomes a one-entry preferences list. true gives
		// [{CLIENT_NOTIFICATION: EMAIL}] and false gives [{CLIENT_NOTIFICATION: DISABLE}].
		HashMap<Preference, PreferenceStatus> pref = new HashMap<Preference, PreferenceStatus>();
		
		if( acceptEmailNotifications)
		{
			pref.put(Preference.CLIENT_NOTIFICATION, PreferenceStatus.EMAIL);
		}
		else
		{
			pref.put(Preference.CLIENT_NOTIFICATION, PreferenceStatus.DISABLE);
		}
		
		postbody.params.preferences = new ArrayList<HashMap<Preference, PreferenceStatus>> ();
		postbody.params.preferences.add(pref);
		
		String json = requestService(c, postbody, TIMEOUT);
		
		java.lang.reflect.Type type = new TypeToken<GResponse<SUser>>() {}.getType();
		GResponse<SUser> response = null;
		
		try	{
			response = new Gson().fromJson(json, type);
		} catch (Exception e) {
			// pass
		}
		
		return response;
	}
	
	/**
	 * Sends the edited profile for the signed-in user. Every field except newPassword is placed in
	 * params as given, and dob goes through Utility.getDateAsString.
	 */
	protected GResponse<SUser> requestUpdateUserProfile(Context c,
			  											SUser user,
			  										 	String givenName,
			  										 	String familyName,
			  										 	String newPassword,
			  										 	Gender gender,
			  										 	Date dob,
			  										 	String phoneNo,
			  										 	String membershipId) 
			  													throws NoInternetConnectionException,
			  													NotSignedInException,
			  													SocketTimeoutException, 
			  													UnknownHostException {

			if (user == null) {
				throw new NotSignedInException();
			}

			ServiceType reqType = ServiceType.UpdateUserDetails;
			PostBody postbody = getParams(reqType);
			user.attachUserInfo(postbody);

			postbody.params.givenName = givenName;
			postbody.params.familyName = familyName;
			// A null or empty newPassword leaves params.newPassword untouched; any other value is
			// sent only as its MD5 hash.
			if(newPassword != null && !newPassword.equals("")){
				postbody.params.newPassword = Utility.getMD5String(newPassword);
			}
			postbody.params.gender = gender;
			postbody.params.dob = Utility.getDateAsString(dob);
			postbody.params.phoneno = phoneNo;
			postbody.params.membershipId = membershipId;
			
			String json = requestService(c, postbody, TIMEOUT);

			java.lang.reflect.Type type = new TypeToken<GResponse<SUser>>() {}.getType();
			GResponse<SUser> response = null;

			try {
				response = new Gson().fromJson(json, type);
			} catch (Exception e) {
				// pass
			}

			return response;
	}
	 
	/**
	 * Sets no params beyond what getParams and requestService add.
	 */
	protected GResponse<GGetAddressMetaData> requestGetAddressMetaData(Context c)
					throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {

		ServiceType reqType = ServiceType.GetAddressMetaData;
		PostBody postbody = getParams(reqType);

		String json = requestService(c, postbody, TIMEOUT);

		java.lang.reflect.Type type = new TypeToken<GResponse<GGetAddressMetaData>>() {}.getType();
		GResponse<GGetAddressMetaData> response = null;
		
		try	{
			response = new Gson().fromJson(json, type);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;

	}
	
	/**
	 * Fetches server configuration using lastSyncTime and parses it with plain Gson; parse errors
	 * are printed and return null.
	 */
	protected GResponse<GGetConfigrations> requestServerConfigrations(Context c,
																	  String lastSyncTime)
															throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {

		ServiceType reqType = ServiceType.GetConfigurations;
		PostBody postbody = getParams(reqType);
		postbody.params.lastSyncTime = lastSyncTime;

		String json = requestService(c, postbody, TIMEOUT);

		java.lang.reflect.Type type = new TypeToken<GResponse<GGetConfigrations>>() {}.getType();
		GResponse<GGetConfigrations> response = null;
		
		try	{
			response = new Gson().fromJson(json, type);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;

	}
	
	/**
	 * Runs one SAsyncTaskSource on a new background thread for each execute call and reports the
	 * outcome to the listener. As a non-static inner class, it can only be created through an
	 * SServiceHandler instance.
	 */
	public class SAsyncTask {
		
		private final SAsyncTaskSource mTaskSource;
		private final SAsyncTaskListner mTaskListner;
		
		public SAsyncTask(Context context, SAsyncTaskSource source, SAsyncTaskListner listner) {
			mTaskSource = source;
			mTaskListner = listner;
		}
		
		/**
		 * No Activity is passed, so the listener is called on the background thread.
		 */
		public void execute() {
			executeWithResultOnUIThread(null);
		}
		
		/**
		 * Each call starts a new Thread, so calling it again runs the source again on another
		 * thread.
		 */
		public void executeWithResultOnUIThread(final Activity activity) {
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// These final copies exist so the anonymous UI Runnable can capture the
					// values; the non-UI branch reads the original locals directly.
					final int fresult;
					final String fmessage;
					final Object fobject;
					
					int result = -1;
					String message = null;
					Object object = null;
					// Any Exception thrown by the source becomes the object handed to the listener
					// in place of a return value. result is -1 and message is null on every path,
					// including success, and a null source yields a null object.
					try {
						if (mTaskSource != null) {
							object = mTaskSource.runOnNonUIThread();
							result = -1;
						}
					} 
					catch (Exception e) {
						object = e;
					}
					
					fresult = result;
					fmessage = message;
					fobject = object;
					
					// With no listener, the source still runs and its outcome is dropped.
					if (mTaskListner != null) {
						
						// With an Activity, the callback is posted through runOnUiThread and runs
						// later on the main thread; without one, it runs directly on this worker
						// thread.
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									mTaskListner.taskFinished(fresult, fmessage, fobject);
								}
							});
						}
						else {
							mTaskListner.taskFinished(result, message, object);
						}
					}
				}
			});
			
			thread.start();
		}		
	}

	/**
	 * Called once per run when a listener is set, with the values described in SAsyncTask.
	 */
	public interface SAsyncTaskListner {
		public void taskFinished(int result, String message, Object object);
	}
	
	/**
	 * Supplies the work to run off the UI thread; its return value or thrown Exception reaches the
	 * listener as object.
	 */
	public interface SAsyncTaskSource {
		public Object runOnNonUIThread();
	}

	/**
	 * One constant per remote operation; serviceName supplies the string that getParams puts into
	 * the PostBody.
	 */
	enum ServiceType {		
		CreateUser, AddUserDevice, GetUserDetails, UpdateUserDetails, UpdateUserPreference, ForgotPassword, ResetPassword,
		GetCoupons, CreateCoupon, RedeemCoupon, RevokeCouponPurchase, MakePaypalPayment, ConfirmPaypalPayment, TrackActivity, 
		SetUserFollow, GetUserFollowList, GetActiveCampaigns, GetCategories, 
		GetEventCampaignDetails, GetActiveEventCampaigns, GetEventDetails, 
		GetActiveFeaturedCampaigns, GetMerchants, GetLocations,
		GetAddressMetaData, ContactUs, GetShareLink, GetConfigurations;
		
		
		/**
		 * Maps each constant to its service string, which for every current constant equals the
		 * constant's name(). The default branch is reached only by a constant added without a
		 * case, and that would make getParams return null.
		 */
		private String serviceName() {
			String service = null;
			switch( this ) {
				case CreateUser:
					service = "CreateUser";
					break;				
				case AddUserDevice:
					service = "AddUserDevice";
					break;	
				case GetUserDetails:
					service = "GetUserDetails";
					break;
				case UpdateUserDetails:
					service = "UpdateUserDetails";
					break;
				case UpdateUserPreference:
					service = "UpdateUserPreference";
					break;	
				case ForgotPassword:
					service = "ForgotPassword";
					break;	
				case ResetPassword:
					service = "ResetPassword";
					break;	
				case GetCoupons:
					service = "GetCoupons";
					break;	
				case CreateCoupon:
					service = "CreateCoupon";
					break;	
				case RedeemCoupon:
					service = "RedeemCoupon";
					break;	
				case RevokeCouponPurchase:
					service = "RevokeCouponPurchase";
					break;
				case MakePaypalPayment:
					service = "MakePaypalPayment";
					break;
				case ConfirmPaypalPayment:
					service = "ConfirmPaypalPayment";
					break;
				case TrackActivity:
					service = "TrackActivity";
					break;
				case SetUserFollow:
					service = "SetUserFollow";
					break;
				case GetUserFollowList:
					service = "GetUserFollowList";
					break;		
				case GetActiveCampaigns:
					service = "GetActiveCampaigns";
					break;		
				case GetCategories:
					service = "GetCategories";
					break;
				case GetEventCampaignDetails:
					service = "GetEventCampaignDetails";
					break;
				case GetActiveEventCampaigns:
					service = "GetActiveEventCampaigns";
					break;
				case GetEventDetails:
					service = "GetEventDetails";
					break;							
				case GetActiveFeaturedCampaigns:
					service = "GetActiveFeaturedCampaigns";
					break;
				case GetMerchants:
					service = "GetMerchants";
					break;
				case GetLocations:
					service = "GetLocations";
					break;
				case GetAddressMetaData:
					service = "GetAddressMetaData";
					break;
				case ContactUs:
					service = "ContactUs";
					break;
				case GetShareLink: 
					service = "GetShareLink";
					break;
				case GetConfigurations:
					service = "GetConfigurations";
					break;
				default:
					service = null;
					break;
			}
			return service;
		}
	}
}
