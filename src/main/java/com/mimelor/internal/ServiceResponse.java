/*
 * Holds the types that service replies are read into. GResponse wraps a result flag, an error and
 * a typed data payload. Each payload type extends ResponseData: GData carries a generic list with
 * expired ids, sync time and time zone, and the other classes cover replies with extra or
 * different fields. The static GResponse factories build failed responses for errors raised on the
 * client side, before any reply arrives.
 */
package com.mimelor.internal;

import com.mimelor.model.SCampaign;
import com.mimelor.model.SCity;
import com.mimelor.model.SCountry;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SEvent;
import com.mimelor.model.SFollow;
import com.mimelor.model.SLocation;
import com.mimelor.model.SOrganiser;
import com.mimelor.model.SOutlet;
import com.mimelor.model.SProvince;
import com.mimelor.model.SState;
import com.mimelor.model.SVenue;

import java.util.ArrayList;
import java.util.HashMap;

public class ServiceResponse
{
  public enum Result { OK, NOK; }
  
  public static class GError
  {
    public Integer code;
    public String message;
  }
  
  public static class GResponse<T>
  {
    /**
     * The error field initializer runs before this body, so error is never null here; result stays
     * NOK and data stays null.
     */
    public GResponse(String errorMessage)
    {
      error.message = errorMessage;
    }
    
    /**
     * Defaults to NOK, so a response counts as a failure unless result is set to OK.
     */
    public Result result = Result.NOK;
    public GError error = new GError();
    public T data;
    
    /**
     * Each of these factories returns a failed response that holds only its fixed message.
     */
    public static <T> GResponse<T> noInternetConnectionErrorResponse(Class<T> cls)
    {
      return new GResponse<T>("Check your internet connection and try again");
    }
    
    public static <T> GResponse<T> hostNotReachableErrorResponse(Class<T> cls)
    {
      return new GResponse<T>("hostNotReachableErrorResponse");
    }

    public static <T> GResponse<T> exceptionInPostRequestErrorResponse(Class<T> cls)
    {
      return new GResponse<T>("exceptionInPostRequestErrorResponse");
    }
  }
  
  /**
   * Empty base type, so every payload class shares one supertype.
   */
  public static class ResponseData
  {
    
  }
  
  /**
   * Generic sync payload: list holds new or changed items, expiredIds names the items to drop, and
   * lastSyncTime and timeZone come with them.
   */
  public static class GData<T> extends ResponseData
  {
    public ArrayList<T> list;
    public Integer[] expiredIds;
    public String lastSyncTime;
    public String timeZone;
  }
  
  // In coupons response, expiredCampaigns is present alongwith other generic data
  public static class GGetCoupons extends ResponseData
  {
    public ArrayList<SCoupon> list;
    public Integer[] expiredIds;
    public String lastSyncTime;
    public String timeZone;
    public ArrayList<SCampaign> expiredCampaigns;
  }
  
  /**
   * Outlets and locations come back together, so each has its own list and its own expired-id
   * array.
   */
  public static class GDataLocationOutlet extends ResponseData
  {
    public ArrayList<SLocation> locationList;
    public ArrayList<SOutlet> outletList;
    public String lastSyncTime;
    public String timeZone;
    public Integer[] expiredOutletIds;
    public Integer[] expiredLocationIds;
  }
  
  /**
   * Events come back with the venues and organisers they refer to, as separate lists.
   */
  public static class GGetEventCampaigns extends ResponseData
  {
    public ArrayList<SEvent> list;
    public ArrayList<SVenue> venues;
    public ArrayList<SOrganiser> organisers;
    public Integer[] expiredIds;
    public String lastSyncTime;
    public String timeZone;
  }
  
  /**
   * Holds the payment method, transaction id and coupon id returned by coupon creation.
   */
  public static class GCreateCoupon extends ResponseData
  {
    public SCampaign.PaymentMethod paymentMethod;
    public Integer transactionId;
    public Integer couponId;
  }
  
  /**
   * Holds the payment method, a PayPal account and a token returned for a coupon payment.
   */
  public static class GMakePaymentCoupon extends ResponseData
  {
    public SCampaign.PaymentMethod paymentMethod;
    public SCampaign.PaypalAccount paypalAccount;
    public String token;
  }
  
  /**
   * Holds the coupon and campaign ids returned when a coupon payment is confirmed.
   */
  public static class GConfirmPaymentCoupon extends ResponseData
  {
    public Integer couponId;
    public Integer campaignId;
  }
  
  public static class GGetUserFollow extends ResponseData
  {
    public ArrayList<SFollow> list;
  }
  
  /**
   * Cities, provinces, states and countries come back as four separate lists in one reply.
   */
  public static class GGetAddressMetaData extends ResponseData
  {
    public ArrayList<SCity> cities;
    public ArrayList<SProvince> provinces;
    public ArrayList<SState> states;
    public ArrayList<SCountry> countries;
  }
  
  public static class GGetConfigrations extends ResponseData
  {
    /**
     * Configuration values come back as plain string key-value pairs.
     */
    public HashMap<String, String> configurations;
    public String lastSyncTime;
  }
}
