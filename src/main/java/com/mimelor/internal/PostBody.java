/*
 * Holds the body of a service request. The constructor fixes the app id, the request name, the
 * device id and the SDK version and build number, which it reads from the SClientManager
 * singleton. The caller then sets the optional auth and end-user id and fills the SParams fields
 * the request needs. getParamsJson serializes only params, not the fields around it.
 */
package com.mimelor.internal;

import com.mimelor.SClientManager;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SFollow;
import com.mimelor.model.SUser;

import java.util.ArrayList;
import java.util.HashMap;

public class PostBody
{
  public PostBody(String appid, String request, String deviceId)
  {
    this.appid = appid;
    this.request = request;
    this.deviceId = deviceId;
    // SParams is an inner class, so it can only be created through an outer PostBody instance such
    // as this one.
    params = new SParams();
    // Every body is marked compressed; no constructor argument changes this.
    compressed = true;
    // Constructing a PostBody needs the SClientManager singleton, since version and build number
    // come from it.
    SClientManager sClientMgr = SClientManager.getInstance();
    version = sClientMgr.getMimelorClientSDKVerion();
    buildNo = sClientMgr.getMimelorClientSDKBuildNo();
  }

  /**
   * Flat bag of every parameter any request may send; a given request fills only the fields it
   * uses, and the others stay null.
   */
  public class SParams
  {
    public SParams()
    {
      // Fixed to ANDROID and final, so every params object reports the same device type.
      deviceType = SUser.DeviceType.ANDROID;
    }
    public final SUser.DeviceType deviceType;
    /**
     * Separate from the outer deviceId, which the constructor sets; this one is filled only when a
     * caller assigns it.
     */
    public String deviceId;
    public String lastSyncTime;

    public String timestamp;
    
    public String name;
    public String title;
    public String details;
    public String phoneno; // feedback
    public String email; // feedback
    public String inquirytype; // feedback
    
    // Login related
    public String token;
    public String password;
    public String userEmail;
    public SUser.AccountType accountType;
    
    // Sign-up related
    public String membershipId;
    public String givenName;
    public String familyName;
    public String version;
    /**
     * Each list entry maps preferences to their status.
     */
    public ArrayList<HashMap<SUser.Preference, SUser.PreferenceStatus>> preferences;
    
    // changePassword related
    public String newPassword;
    
    public Double latitude;
    public Double longitude;
    
    public Integer campaignId;
    
    public Integer couponId;
    
    public Integer outletId;
    public Integer merchantId;
    public String redemptionCode;
    
    public Integer locationId;
    
    public Integer eventCampaignId;
    
    public SClientManager.TrackObjectType objectType;
    public Integer objectId;
    public SClientManager.TrackActionType actionType;
    
    public SUser.Gender gender;
    public String dob;
    
    public SCampaign.PaymentMethod paymentMethod;
    public Integer transactionId;

    public ArrayList<SFollow> followUpdateList;
    
    public Integer categoryId;
  }
  
  public final String appid;
  public String auth;
  public Integer endUserId;
  public final String request;
  public final boolean compressed;
  public final String deviceId;
  /**
   * Not final, so a caller can swap in a whole new SParams after construction.
   */
  public SParams params;
  public final String version;
  public final String buildNo;
  
  public String getParamsJson()
  {
    return Utility.getJson(params);
  }
}
