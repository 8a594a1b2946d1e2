package com.mimelor;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mimelor.SRequest.AsyncTask;
import com.mimelor.SRequest.AsyncTaskListner;
import com.mimelor.SRequest.RequestRunable;
import com.mimelor.SRequest.Response;
import com.mimelor.SServiceHandler.ServiceType;
import com.mimelor.exception.NoInternetConnectionException;
import com.mimelor.exception.NotSignedInException;
import com.mimelor.internal.DbTable;
import com.mimelor.internal.PostBody;
import com.mimelor.internal.ServiceResponse;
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
import com.mimelor.internal.ServiceResponse.Result;
import com.mimelor.internal.Utility;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCampaign.PaymentMethod;
import com.mimelor.model.SCampaign.TransactionType;
import com.mimelor.model.SCategory;
import com.mimelor.model.SCity;
import com.mimelor.model.SCountry;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SEvent;
import com.mimelor.model.SEvent.OrganiserType;
import com.mimelor.model.SEvent.Venue;
import com.mimelor.model.SEvent.VenueType;
import com.mimelor.model.SFeaturedCampaign;
import com.mimelor.model.SFollow;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SObject;
import com.mimelor.model.SOrganiser;
import com.mimelor.model.SOutlet;
import com.mimelor.model.SProvince;
import com.mimelor.model.SState;
import com.mimelor.model.SUser;
import com.mimelor.model.SUser.AccountType;
import com.mimelor.model.SUser.Gender;
import com.mimelor.model.SUser.Preference;
import com.mimelor.model.SUser.PreferenceStatus;
import com.mimelor.model.SVenue;
import com.mimelor.receiver.AlarmReceiver;

import java.io.File;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Main class to understand what is this SDK can do.
 * <p/>
 * <pre>singleton class</pre>
 */
public class SClientManager extends SLocationManager {

    static final String TAG = "SClientManager";

    final static String SDK_VERSION = "2.0";
    final static String SDK_BUILD_NUMBER = "8";

    static public enum TrackActionType {
        SMS, FB, EMAIL, ALERT, BROWSE, ALERT_SENT, PAYMENT_FAILED, CALENDAR_ADDED, WHATS_APP, TWITTER
    }

    static public enum TrackObjectType {
        CAMPAIGN, EVENT_CAMPAIGN, MERCHANT, LOCATION
    }

    static private class SClientManagerHolder {
        public final static SClientManager INSTANCE = new SClientManager();
    }

    private SServiceHandler serviceHandler;
    private SContentHandler contentHandler;
    private Boolean isDebuggingMode;

    private String _appId;
    private String _primaryHost;
    private String _secondaryHost;
    private String _privateKey;
    private String _deviceId;
    private String _publicKey;
    private Boolean _isGoogleAnalyticsEnable;

    private SClientManager() {
    }

    /**
     * public method to get singleton instance of SClientManager
     *
     * @return Object of {@link SClientManager}
     */
    public static SClientManager getInstance() {
        return SClientManagerHolder.INSTANCE;
    }

    public String getMimelorClientSDKVerion() {
        return SDK_VERSION;
    }

    public String getMimelorClientSDKBuildNo() {
        return SDK_BUILD_NUMBER;
    }

    /**
     * public method to start the SClientManager
     *
     * @param context android context to transverse through contents
     */
    public void start(Context context) {
        _appId = getAppId(context);
        _primaryHost = getPrimaryHost(context);
        _secondaryHost = getSecondaryHost(context);
        if (_appId == null) {
            Log.wtf(TAG, "res->values->mimelor.xml->appid is missing", new Exception("res->values->mimelor.xml->appid is missing"));
            System.exit(0);
        } else if (_primaryHost == null) {
            Log.wtf(TAG, "res->values->mimelor.xml->primary_host is missing", new Exception("res->values->mimelor.xml->primary_host is missing"));
            System.exit(0);
        } else if (_secondaryHost == null) {
            Log.wtf(TAG, "res->values->mimelor.xml->secondary_host is missing", new Exception("res->values->mimelor.xml->secondary_host is missing"));
            System.exit(0);
        }
    }

    /**
     * get Mimelor content handler
     *
     * @param context android context to transverse through contents
     * @return mimelor content handler
     */
    private SContentHandler getch(Context context) {
        if (contentHandler == null) {
            contentHandler = new SContentHandler(context);
            try {
                if (SClientManager.getInstance().isDebuggingMode(context)) {
                    Toast.makeText(context, "DEBUGGING MODE", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
            }
        }
        return contentHandler;
    }

    /**
     * get Mimelor service handler
     *
     * @param context android context to transverse through contents
     * @return mimelor service handler
     */
    private SServiceHandler getsh(Context context) {
        if (serviceHandler == null) {
            serviceHandler = new SServiceHandler(getPrimaryHost(context), getSecondaryHost(context), getAppId(context), getPrivateKey(context), getPublicKey(context), Utility.getUniqueID(context));
        }
        return serviceHandler;
    }

    /**
     * get application id
     *
     * @param context android context to transverse through contents
     * @return application id
     */
    private String getAppId(Context context) {
        if (_appId == null) {
            _appId = Utility.getStringResourceByName(context, "appid");
        }
        return _appId;
    }

    /**
     * get primary host
     *
     * @param context android context to transverse through contents
     * @return primary host
     */
    private String getPrimaryHost(Context context) {
        if (_primaryHost == null) {
            _primaryHost = Utility.getStringResourceByName(context, "primary_host");
        }
        return _primaryHost;
    }

    /**
     * get secondary host
     *
     * @param context android context to transverse through contents
     * @return secondary host
     */
    private String getSecondaryHost(Context context) {
        if (_secondaryHost == null) {
            _secondaryHost = Utility.getStringResourceByName(context, "secondary_host");
        }
        return _secondaryHost;
    }

    /**
     * get public key
     *
     * @param context android context to transverse through contents
     * @return public key
     */
    private String getPublicKey(Context context) {
        if (_publicKey == null) {
            _publicKey = Utility.getStringResourceByName(context, "public_key");
        }
        return _publicKey;
    }

    /**
     * get private key
     *
     * @param context android context to transverse through contents
     * @return private key
     */
    private String getPrivateKey(Context context) {
        if (_privateKey == null) {
            _privateKey = Utility.getStringResourceByName(context, "private_key");
        }
        return _privateKey;
    }

    /**
     * get device id
     *
     * @param context android context to transverse through contents
     * @return public device id
     */
    private String getDeviceId(Context context) {
        if (_deviceId == null) {
            _deviceId = Utility.getUniqueID(context);
        }
        return _deviceId;
    }

    /**
     * check whether Google Analytics is enabled and make sure a tracker exists
     *
     * @param context android context to transverse through contents
     * @return true if a tracking id is configured
     */
    private boolean isGoogleAnalyticsEnable(Context context) {
        String trackingKey = null;
        if (_isGoogleAnalyticsEnable == null) {
            trackingKey = Utility.getStringResourceByName(context, "ga_trackingId");
            _isGoogleAnalyticsEnable = trackingKey != null && trackingKey.length() > 0;
        }

        try {
            if (_isGoogleAnalyticsEnable && GoogleAnalytics.getInstance(context).getDefaultTracker() == null) {
                if (trackingKey == null)
                    trackingKey = Utility.getStringResourceByName(context, "ga_trackingId");
                GoogleAnalytics.getInstance(context).getTracker(trackingKey);
            }
        } catch (Exception e) {
        }

        return _isGoogleAnalyticsEnable;
    }

    /**
     * check debugging mode
     *
     * @param context android context to transverse through contents
     * @return if application in debugging mode
     */
    public boolean isDebuggingMode(Context context) {
        if (isDebuggingMode != null) {
            return isDebuggingMode;
        } else {
            String str = Utility.getStringResourceByName(context, "debug_mode");
            if (str != null && str.equals("true")) {
                isDebuggingMode = true;
            } else {
                isDebuggingMode = false;
            }
            return isDebuggingMode;
        }
    }

    public String getGCMSenderId(Context context) {
        return Utility.getStringResourceByName(context, "gcm_sender_id");
    }

    public void test(Context context) {
    }

    public boolean shouldDownloadContent(Context context) {
        return false;
    }

    public void verifyDomains() {
    }

    /**
     * method that invoke to update objects by calling server
     *
     * @param context         android context to transverse through contents
     * @param contentSlot     sqlite table
     * @param serviceType     mimelor service types
     * @param modalClassToken class to represent map the json string to model class
     * @return true if updated else false
     */
    private <T> boolean requestAndUpdateObjectsSynchronusly(Context context, DbTable contentSlot, SServiceHandler.ServiceType serviceType, Class<T> modalClassToken) {
        GResponse<GData<T>> response = requestObjectsFromServerSynchronusly(context, serviceType, modalClassToken);
        return updateObjects(context, contentSlot, serviceType, response);
    }

    /**
     * method that invoke to request objects from server
     *
     * @param context         android context to transverse through contents
     * @param serviceType     mimelor service types
     * @param modalClassToken class to represent map the json string to model class
     * @return server response, or null if the request failed
     */
    private <T> GResponse<GData<T>> requestObjectsFromServerSynchronusly(Context context, SServiceHandler.ServiceType serviceType, Class<T> modalClassToken) {
        String lastSyncTime = getch(context).getConfigration(serviceType.name());
        GResponse<GData<T>> response = null;
        try {
            response = getsh(context).requestData(context, lastSyncTime, serviceType, modalClassToken);
        } catch (NoInternetConnectionException e) {
        } catch (SocketTimeoutException e) {
        } catch (UnknownHostException e) {
        } catch (Exception e) {
        }
        return response;
    }

    /**
     * method to update content database with server response
     *
     * @param context       android context to transverse through contents
     * @param contentSylot  sqlite table
     * @param serviceType   mimelor service types
     * @param gDataResponce the response that is updating string
     * @return true if updated else false
     */
    private <T> boolean updateObjects(Context context, DbTable contentSylot, SServiceHandler.ServiceType serviceType, GResponse<GData<T>> gDataResponce) {
        boolean ok = false;

        if (gDataResponce != null && gDataResponce.result != Result.NOK) {
            ok = getch(context).updateContent(contentSylot, (GData<? extends SObject>) gDataResponce.data, serviceType);
        }

        return ok;
    }

    /**
     * method to update database with server response
     *
     * @param context         android context to transverse through contents
     * @param couponResponses the response that is updating string
     * @return true if updated else false
     */
    private boolean updateCouponObjects(Context context, GResponse<GGetCoupons> couponResponses) {
        boolean ok = false;

        if (couponResponses != null && couponResponses.result != Result.NOK) {
            ok = getch(context).updateCoupons(couponResponses.data);
        }

        return ok;
    }

    /**
     * method to update database with server response
     *
     * @param context                  android context to transverse through contents
     * @param addressMetaDataResponses the response that is updating string
     * @return true if updated else false
     */
    private synchronized boolean updateAddressMatadata(Context context, GResponse<GGetAddressMetaData> addressMetaDataResponses) {
        boolean ok = false;

        if (addressMetaDataResponses != null && addressMetaDataResponses.result != Result.NOK) {
            ok = getch(context).updateAddressMatadata(addressMetaDataResponses.data);
        }

        return ok;
    }

    /*************************************************************
     *
     * Public methods
     *
     **************************************************************
     */

    /**
     * method to check user is signed into the system
     *
     * @param context android context to transverse through contents
     * @return true if user signed in else false
     */
    public boolean isSignedIn(Context context) {
        return getch(context).isSignedIn();
    }

    /**
     * method to sign in
     *
     * @param context android context to transverse through contents
     * @param user    signed in user
     * @return true if sign in successful else false
     */
    boolean signIn(Context context, SUser user) {
        getch(context).signIn(user);
        return true;
    }

    /**
     * invoke this method to log out from application
     *
     * @param context android context to transverse through contents
     */
    public void signOut(Context context) {
        try {
            ArrayList<SCoupon> coupons = getAllCoupons(context);
            for (SCoupon coupon : coupons) {
                AlarmReceiver.cancelScheduledCouponExpiryNotification(context, coupon);
            }
        } catch (Exception e) {
        }

        getch(context).signOut();
    }

    /*****************************************************************
     * Content Updated Methods
     *****************************************************************
     */
    public synchronized boolean updateCampaignsSynchronusly(Context context) {
        return requestAndUpdateObjectsSynchronusly(context, DbTable.CAMPAIGN, ServiceType.GetActiveCampaigns, SCampaign.class);
    }

    public synchronized boolean updateEventCampaignsSynchronusly(Context context) {
        String lastSyncTime = getch(context).getConfigration(ServiceType.GetActiveEventCampaigns.name());
        GResponse<GGetEventCampaigns> response = null;
        try {
            response = getsh(context).requestEventCampaigns(context, lastSyncTime);
        } catch (Exception e) {
        }
        boolean ok = false;
        if (response != null && response.result != Result.NOK) {
            ok = getch(context).updateEventCampaigns(response.data);
        } else {
            ok = false;
        }
        return ok;
    }

    /**
     * method to sync categories with server
     *
     * @param context android context to transverse through contents
     * @return true if data updated else false
     */
    public synchronized boolean updateCategoriesSynchronusly(Context context) {
        return requestAndUpdateObjectsSynchronusly(context, DbTable.CATEGORY, ServiceType.GetCategories, SCategory.class);
    }

    /**
     * method to sync merchants with server
     *
     * @param context android context to transverse through contents
     * @return true if data updated else false
     */
    public synchronized boolean updateMerchantsSynchronusly(Context context) {
        return requestAndUpdateObjectsSynchronusly(context, DbTable.MERCHANT, ServiceType.GetMerchants, SMerchant.class);
    }

    /**
     * method to sync featured campaigns with server
     *
     * @param context android context to transverse through contents
     * @return true if data updated else false
     */
    public synchronized boolean updateFeaturedCampaignsSynchronusly(Context context) {
        return requestAndUpdateObjectsSynchronusly(context, DbTable.FEATURED_CAMPAIGN, ServiceType.GetActiveFeaturedCampaigns, SFeaturedCampaign.class);
    }

    /**
     * method to sync locations and outlets with server
     *
     * @param context android context to transverse through contents
     * @return true if data updated else false
     */
    public synchronized boolean updateLocationsSynchronusly(Context context) {
        updateAddressMatadaSynchronusly(context);
        String lastSyncTime = getch(context).getConfigration(ServiceType.GetLocations.name());
        GResponse<GDataLocationOutlet> response = null;
        try {
            response = getsh(context).requestLocationOutletData(context, lastSyncTime);
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean ok = false;
        if (response != null && response.result != Result.NOK) {
            ok = getch(context).updateLocationsAndOutlets(response.data);
        } else {
            ok = false;
        }

        return ok;
    }

    /**
     * method to sync coupons with server
     *
     * @param context android context to transverse through contents
     * @return true if data updated else false
     */
    public synchronized boolean updateCouponsSynchronusly(Context context) {
        if (isSignedIn(context)) {
            syncOfflineCouponsSynchronusly(context);
            SServiceHandler.ServiceType serviceType = SServiceHandler.ServiceType.GetCoupons;
            String lastSyncTime = getch(context).getConfigration(serviceType.name());
            GResponse<GGetCoupons> response = null;
            try {
                response = getsh(context).requestCoupons(context, lastSyncTime, getch(context).getUser());
            } catch (Exception e) {
            }
            boolean ok = false;
            if (response != null && response.result != Result.NOK) {
                ok = updateCouponObjects(context, response);
            }
            return ok;
        } else
            return false;
    }

    public synchronized boolean updateAddressMatadaSynchronusly(Context context) {
        SServiceHandler.ServiceType serviceType = SServiceHandler.ServiceType.GetAddressMetaData;
        String lastSyncTime = getch(context).getConfigration(serviceType.name());

        if (lastSyncTime != null) {
            Log.d(TAG, "updateAddressMatadaSynchronusly: is only for the first lunch");
            return true;
        } else {
            GResponse<GGetAddressMetaData> response = null;
            try {
                response = getsh(context).requestGetAddressMetaData(context);
            } catch (Exception e) {
                e.printStackTrace();
            }

            boolean ok = false;
            if (response != null && response.result != Result.NOK) {
                ok = updateAddressMatadata(context, response);
            } else {
                ok = false;
            }
            return ok;
        }
    }

    /**
     * get the stored GCM push token
     *
     * @param context android context to transverse through contents
     * @return GCM push token
     */
    public String getGCMPushToken(Context context) {
        return getch(context).getGCMPushToken();
    }

    /**
     * register application for GCM services.
     *
     * @param context   android context to transverse through contents
     * @param pushToken GCM register id
     * @return true if success else false
     */
    public boolean registerGCM(final Context context, final String pushToken) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GResponse<ResponseData> response = null;
                try {
                    response = getsh(context).requestAddUserDevice(context, pushToken, null);
                } catch (Exception e) {
                }

                if (response != null && response.result == ServiceResponse.Result.OK) {
                    Log.d(TAG, "add user device request success");
                }
            }
        }).start();

        return getch(context).registerGCM(pushToken);
    }

    /**
     * unregister application from GCM services.
     *
     * @param context android context to transverse through contents
     * @return true if success else false
     */
    public boolean unRegisterGCM(Context context) {
        return getch(context).unRegisterGCM();
    }

    /**
     * get outlet by id
     *
     * @param context android context to transverse through contents
     * @param id      the id of the outlet
     * @return outlet if match the id else null
     */
    public SOutlet getOutletById(Context context, Integer id) {
        return (SOutlet) getch(context).getObjectById(DbTable.OUTLET, id);
    }

    /**
     * get outlets by ids
     *
     * @param context android context to transverse through contents
     * @param ids     array of ids of outlets
     * @return array list of {@link SOutlet}
     */
    public ArrayList<SOutlet> getOutletsByIds(Context context, Integer[] ids) {
        ArrayList<SOutlet> objects;
        if (ids == null || ids.length == 0) {
            objects = new ArrayList<SOutlet>();
        } else {
            objects = new ArrayList<SOutlet>(ids.length);
            for (Integer id : ids) {
                SOutlet obj = getOutletById(context, id);
                if (obj != null) {
                    objects.add(obj);
                }
            }
        }
        return objects;
    }

    /**
     * get campaign by id
     *
     * @param context android context to transverse through contents
     * @param id      the id of the campaign
     * @return campaign if match the id else null
     */
    public SCampaign getCampaignById(Context context, Integer id) {
        return (SCampaign) getch(context).getObjectById(DbTable.CAMPAIGN, id);
    }

    /**
     * get featured campaign by id
     *
     * @param context android context to transverse through contents
     * @param id      the id of the campaign
     * @return campaign if match the id else null
     */
    public SFeaturedCampaign getFeaturedCampaignById(Context context, Integer id) {
        return (SFeaturedCampaign) getch(context).getObjectById(DbTable.FEATURED_CAMPAIGN, id);
    }

    /**
     * get category by id
     *
     * @param context android context to transverse through contents
     * @param id      the id of the category
     * @return category if match the id else null
     */
    public SCategory getCategoryById(Context context, Integer id) {
        return (SCategory) getch(context).getObjectById(DbTable.CATEGORY, id);
    }

    /**
     * get coupon by id
     *
     * @param context android context to transverse through contents
     * @param id      the id of the coupon
     * @return coupon if match the id else null
     */
    public SCoupon getCouponById(Context context, Integer id) {
        return (SCoupon) getch(context).getObjectById(DbTable.COUPON, id);
    }

    /**
     * get event campaign by id
     *
     * @param context android context to transverse through contents
     * @param id      the id of the event campaign
     * @return event campaign if match the id else null
     */
    public SEvent getEventCampaignById(Context context, Integer id) {
        return (SEvent) getch(context).getObjectById(DbTable.EVENT, id);
    }

    /**
     * get organiser by id
     *
     * @param context android context to transverse through contents
     * @param id      the id of the organiser
     * @return organizer if match the id else null
     */
    public SOrganiser getOrganiserById(Context context, Integer id) {
        return (SOrganiser) getch(context).getObjectById(DbTable.ORGANISER, id);
    }

    /**
     * get venue by id
     *
     * @param context android context to transverse through contents
     * @param id      the id of the venue
     * @return venue if match the id else null
     */
    public SVenue getVenueById(Context context, Integer id) {
        return (SVenue) getch(context).getObjectById(DbTable.VENUE, id);
    }

    /**
     * get merchant by id
     *
     * @param context android context to transverse through contents
     * @param id      the id of the merchant
     * @return merchant if match the id else null
     */
    public SMerchant getMerchantById(Context context, Integer id) {
        return (SMerchant) getch(context).getObjectById(DbTable.MERCHANT, id);
    }

    /**
     * get location by id
     *
     * @param context android context to transverse through contents
     * @param id      the id of the location
     * @return locations if match the id else null
     */
    public SLocation getLocationById(Context context, Integer id) {
        return (SLocation) getch(context).getObjectById(DbTable.LOCATION, id);
    }

    /**
     * get city by id
     *
     * @param context android context to transverse through contents
     * @param id      the id of the city
     * @return city if match the id else null
     */
    public SCity getCityById(Context context, Integer id) {
        return (SCity) getch(context).getObjectById(DbTable.CITY, id);
    }

    /**
     * get province by id
     *
     * @param context android context to transverse through contents
     * @param id      the id of the province
     * @return province if match the id else null
     */
    public SProvince getProvinceById(Context context, Integer id) {
        return (SProvince) getch(context).getObjectById(DbTable.PROVINCE, id);
    }

    /**
     * get state by id
     *
     * @param context android context to transverse through contents
     * @param id      the id of the state
     * @return state if match the id else null
     */
    public SState getStateById(Context context, Integer id) {
        return (SState) getch(context).getObjectById(DbTable.STATE, id);
    }

    /**
     * get country by id
     *
     * @param context android context to transverse through contents
     * @param id      the id of the country
     * @return country if match the id else null
     */
    public SCountry getCountryById(Context context, Integer id) {
        return (SCountry) getch(context).getObjectById(DbTable.COUNTRY, id);
    }


    public SCampaign getFeaturedCampaign(Context context, Integer selectedLocationId) {
        SLocation location;
        if (selectedLocationId == null || selectedLocationId.equals(Integer.valueOf(0)) || selectedLocationId.equals(Integer.valueOf(-1))) {
            location = getNearestLocation(context);
            if (location != null) {
                SFeaturedCampaign fc = getFeaturedCampaignAtLocation(context, location.getId(), true);
                if (fc != null) {
                    SCampaign campaign = getCampaignById(context, fc.getCampaignId());
                    if (campaign != null) return campaign;
                }

                ArrayList<SCampaign> campaigns = getCampaignsBy(context, null, null, null, Integer.valueOf(location.getId()));
                if (campaigns != null && campaigns.size() > 0) {
                    Random random = new Random();
                    int index = random.nextInt(campaigns.size());
                    return campaigns.get(index);
                }
            }

            // nearest location has no campaigns, get any other active campaign at any other location
            ArrayList<SCampaign> campaigns = getAllActiveCampaigns(context);
            if (campaigns != null && campaigns.size() > 0) {
                Random random = new Random();
                int index = random.nextInt(campaigns.size());
                return campaigns.get(index);
            }


        } else {
            location = getLocationById(context, selectedLocationId);
            if (location != null) {
                SFeaturedCampaign fc = getFeaturedCampaignAtLocation(context, location.getId(), true);
                if (fc != null) {
                    SCampaign campaign = getCampaignById(context, fc.getCampaignId());
                    if (campaign != null) return campaign;
                }

                ArrayList<SCampaign> campaigns = getCampaignsBy(context, null, null, null, Integer.valueOf(location.getId()));
                if (campaigns != null && campaigns.size() > 0) {
                    Random random = new Random();
                    int index = random.nextInt(campaigns.size());
                    return campaigns.get(index);
                }
            }
        }

        return null;
    }

    /**
     * get a featured campaign at a specific location. This method finds a campaign that is currently being featured that associate with a selected location as their primary location
     *
     * @param context                       android context to transverse through contents
     * @param locationId                    id of the location
     * @param onlyActiveFeaturedCampaignNow get only campaign which is featuring now
     * @return campaign that active at a specific location and campaign
     */
    public SFeaturedCampaign getFeaturedCampaignAtLocation(Context context, Integer locationId, boolean onlyActiveFeaturedCampaignNow) {

        ArrayList<SFeaturedCampaign> fcamps = getAllFeaturedCampaigns(context);
        HashSet<Integer> processedOutletIds = new HashSet<Integer>();
        for (SFeaturedCampaign fcamp : fcamps) {
            if (onlyActiveFeaturedCampaignNow && fcamp.isFeaturedAtCurrentMoment() == false)
                continue;

            SCampaign campaign = getCampaignById(context, fcamp.getCampaignId());
            if (campaign != null && !campaign.isExpired()) {
                Integer[] oIds = fcamp.getOutletIds();
                if (oIds != null) {
                    for (Integer oId : oIds) {
                        if (processedOutletIds.contains(oId)) continue;
                        SOutlet o = getOutletById(context, oId);
                        if (o != null && o.getLocationId().equals(locationId)) {
                            SLocation loc = getLocationById(context, o.getLocationId());
                            if (loc != null) {
                                return fcamp;
                            }
                        }
                        processedOutletIds.add(oId);
                    }
                }
            }
        }

        return null;
    }

    /**
     * calculate nearest location by user current location
     *
     * @param context android context to transverse through contents
     * @return the nearest location
     */
    public SLocation getNearestLocation(Context context) {
        ArrayList<SLocation> locations = new ArrayList<SLocation>(getAllLocations(context));
        if (locations == null || locations.size() == 0) {
            return null;
        }

        Double lat = getLatitude();
        Double lng = getLongitude();
        if (lat == null || lng == null || lat == 0 || lng == 0 || lat == -1 || lng == -1) {
            return null;
        }

        // Sort the array on the distance between the locations
        Collections.sort(locations, new Comparator<SLocation>() {
            @Override
            public int compare(SLocation lhs, SLocation rhs) {
                try {
                    Float lhsDist = Utility.distance(lat, lng, lhs.getCoordinates().getLatitude(), lhs.getCoordinates().getLongitude());
                    Float rhsDist = Utility.distance(lat, lng, rhs.getCoordinates().getLatitude(), rhs.getCoordinates().getLongitude());
                    return lhsDist.compareTo(rhsDist);
                } catch (Exception e) {
                }
                return 1;
            }
        });

        // return the nearest location
        return locations.get(0);
    }

    /**
     * get outlets that belongs to a location and that also belongs to merchant
     *
     * @param context     android context to transverse through contents
     * @param locationId  location ID
     * @param meerchantId the id of the merchant which is used to filter
     * @return list of outlets
     */
    public ArrayList<SOutlet> getOutletsBy(Context context, Integer locationId, Integer meerchantId) {
        return getch(context).getOutletsBy(locationId, meerchantId);
    }

    /**
     * get outlets that belongs to a location and that this merchant belongs to category.
     *
     * @param context    android context to transverse through contents
     * @param locationId location ID
     * @param merchantId the id of the merchant
     * @param categoryId the id of the merchant category
     * @return list of outlets matching the criteria
     */
    public ArrayList<SOutlet> getOutletsBy(Context context, Integer locationId, Integer merchantId, Integer categoryId) {
        ArrayList<SOutlet> outlets = getch(context).getOutletsBy(locationId, merchantId);
        if (categoryId != null) {
            ArrayList<SOutlet> filteredOutlets = new ArrayList<SOutlet>();
            for (SOutlet o : outlets) {
                SMerchant m = getMerchantById(context, o.getMerchantId());
                if (m != null && m.belongsToCategory(categoryId)) {
                    filteredOutlets.add(o);
                }
            }
            outlets = filteredOutlets;
        }
        return outlets;
    }

    /**
     * get outlets for a particular campaign
     *
     * @param context    android context to transverse through contents
     * @param campaignId ID of campaign
     * @return array list of {@link SOutlet}
     */
    public ArrayList<SOutlet> getOutletsBy(Context context, Integer campaignId) {
        ArrayList<SOutlet> outlets = new ArrayList<SOutlet>();
        SCampaign campaign = getCampaignById(context, campaignId);
        if (campaign != null) {
            Integer[] outletIds = campaign.getOutletIds();
            if (outletIds != null) {
                for (int i = 0; i < outletIds.length; i++) {
                    SOutlet o = getOutletById(context, outletIds[i]);
                    if (o != null) {
                        outlets.add(o);
                    }
                }
            }
        }
        return outlets;
    }

    /**
     * get the campaigns by merchant ID
     *
     * @param context    android context to transverse through contents
     * @param merchantId ID of merchant
     * @return array list of {@link SCampaign}
     */
    public ArrayList<SCampaign> getCampaignsBy(Context context, Integer merchantId) {
        ArrayList<SCampaign> campaigns = getAllActiveCampaigns(context);
        ArrayList<SCampaign> result = new ArrayList<SCampaign>();
        for (SCampaign campaign : campaigns) {
            if (campaign.getMerchantId().equals(merchantId)) {
                result.add(campaign);
            }
        }
        return result;
    }

    /**
     * This method gets active campaigns filtered by outlet, merchant, category and location; null filters are ignored.
     *
     * @param context    android context to transverse through contents
     * @param outletId   the ID of outlet
     * @param merchantId the ID of merchant
     * @param categoryId the ID of category
     * @param locationId the ID of location
     * @return array list of {@link SCampaign}
     */
    public ArrayList<SCampaign> getCampaignsBy(Context context, Integer outletId, Integer merchantId, Integer categoryId, Integer locationId) {
        ArrayList<SCampaign> campaigns = getAllActiveCampaigns(context);
        ArrayList<SCampaign> result = new ArrayList<SCampaign>();
        for (SCampaign c : campaigns) {
            if (merchantId != null && !c.getMerchantId().equals(merchantId))
                continue;
            if (outletId != null && !c.belongsToOutlet(outletId))
                continue;
            if (categoryId != null && !c.belongsToCategory(categoryId))
                continue;
            if (locationId != null && !c.belongsToLocation(locationId))
                continue;
            result.add(c);
        }
        return result;
    }

    /**
     * This method get all outlets in database
     *
     * @param context android context to transverse through contents
     * @return array list of {@link SOutlet}
     */
    public ArrayList<SOutlet> getAllOutlets(Context context) {
        return (ArrayList<SOutlet>) getch(context).getAll(DbTable.OUTLET);
    }

    /**
     * This method get all merchants in database
     *
     * @param context android context to transverse through contents
     * @return array list of {@link SMerchant}
     */
    public ArrayList<SMerchant> getAllMerchants(Context context) {
        return (ArrayList<SMerchant>) getch(context).getAll(DbTable.MERCHANT);
    }

    /**
     * This method get all featured campaigns in database
     *
     * @param context android context to transverse through contents
     * @return array list of {@link SFeaturedCampaign}
     */
    public ArrayList<SFeaturedCampaign> getAllFeaturedCampaigns(Context context) {
        return (ArrayList<SFeaturedCampaign>) getch(context).getAll(DbTable.FEATURED_CAMPAIGN);
    }


    /**
     * This method get all campaigns in database
     *
     * @param context android context to transverse through contents
     * @return array list of {@link SCampaign}
     */
    public ArrayList<SCampaign> getAllCampaigns(Context context) {
        return (ArrayList<SCampaign>) getch(context).getAll(DbTable.CAMPAIGN);
    }

    /**
     * This method get all categories in database
     *
     * @param context android context to transverse through contents
     * @return array list of {@link SCategory}
     */
    public ArrayList<SCategory> getAllCategories(Context context) {
        return (ArrayList<SCategory>) getch(context).getAll(DbTable.CATEGORY);
    }

    /**
     * This method get all coupons for current user
     *
     * @param context android context to transverse through contents
     * @return array list of {@link SCoupon}
     */
    public ArrayList<SCoupon> getAllCoupons(Context context) {
        return (ArrayList<SCoupon>) getch(context).getAll(DbTable.COUPON);
    }

    /**
     * This method get all events in database
     *
     * @param context android context to transverse through contents
     * @return array list of {@link SEvent}
     */
    public ArrayList<SEvent> getAllEvents(Context context) {
        return (ArrayList<SEvent>) getch(context).getAll(DbTable.EVENT);
    }

    /**
     * This method get all locations in database
     *
     * @param context android context to transverse through contents
     * @return array list of {@link SLocation}
     */
    public ArrayList<SLocation> getAllLocations(Context context) {
        return (ArrayList<SLocation>) getch(context).getAll(DbTable.LOCATION);
    }

    /**
     * This method get all cities in database
     *
     * @param context android context to transverse through contents
     * @return array list of {@link SCity}
     */
    public ArrayList<SCity> getAllCities(Context context) {
        return (ArrayList<SCity>) getch(context).getAll(DbTable.CITY);
    }

    /**
     * This method get all provinces in database
     *
     * @param context android context to transverse through contents
     * @return array list of {@link SProvince}
     */
    public ArrayList<SProvince> getAllProvinces(Context context) {
        return (ArrayList<SProvince>) getch(context).getAll(DbTable.PROVINCE);
    }

    /**
     * This method get all states in database
     *
     * @param context android context to transverse through contents
     * @return array list of {@link SState}
     */
    public ArrayList<SState> getAllStates(Context context) {
        return (ArrayList<SState>) getch(context).getAll(DbTable.STATE);
    }

    /**
     * This method get all countries in database
     *
     * @param context android context to transverse through contents
     * @return array list of {@link SCountry}
     */
    public ArrayList<SCountry> getAllCountries(Context context) {
        return (ArrayList<SCountry>) getch(context).getAll(DbTable.COUNTRY);
    }

    /**
     * This method get event campaigns whose organiser or venue is the given location.
     * If the locationId is null, -1 or 0 then this will return all events.
     *
     * @param context    android context to transverse through contents
     * @param locationId id of a location
     * @return array list of {@link SEvent}
     */
    public ArrayList<SEvent> getEventCampaigns(Context context, Integer locationId) {
        // get event campaigns happening at given location
        if (locationId == null || locationId.equals(0) || locationId.equals(-1)) {
            return getAllEvents(context);
        } else {
            ArrayList<SEvent> events = getAllEvents(context);
            ArrayList<SEvent> filteredEvents;
            if (events == null) {
                filteredEvents = new ArrayList<SEvent>();
            } else {
                filteredEvents = new ArrayList<SEvent>(events.size());
                for (SEvent event : events) {
                    SEvent.Organiser organiser = event.getOrganiser();
                    if (organiser != null) {
                        OrganiserType otype = organiser.getType();
                        Integer oId = organiser.getId();
                        if (otype != null && otype == OrganiserType.LOCATION && oId != null && oId.equals(locationId)) {
                            filteredEvents.add(event);
                            continue;
                        }
                    }
                    Venue venue = event.getVenue();
                    if (venue != null) {
                        VenueType vtype = venue.getType();
                        Integer vId = venue.getId();
                        if (vtype != null && vtype == VenueType.LOCATION && vId != null && vId.equals(locationId)) {
                            filteredEvents.add(event);
                            continue;
                        }
                    }
                }
            }
            return filteredEvents;
        }
    }


    /**
     * This method get all merchants by location ID
     *
     * @param context    android context to transverse through contents
     * @param locationId location ID
     * @param categoryId category ID
     * @return array list of {@link SMerchant}
     */
    public ArrayList<SMerchant> getMerchantsBy(Context context, Integer locationId, Integer categoryId) {
        ArrayList<SOutlet> outlets = getOutletsBy(context, locationId, null, categoryId);
        ArrayList<SMerchant> filteredMerchants = new ArrayList<SMerchant>();
        HashSet<Integer> merchantIds = new HashSet<Integer>();
        for (SOutlet o : outlets) {
            if (!merchantIds.contains(o.getMerchantId())) {
                merchantIds.add(o.getMerchantId());
                SMerchant m = getMerchantById(context, o.getMerchantId());
                if (m != null && m.getStatus() == SMerchant.MerchantStatus.ACTIVE) {
                    filteredMerchants.add(m);
                }
            }
        }
        return filteredMerchants;
    }

    public ArrayList<SLocation> getAllActiveLocations(Context context) {
        ArrayList<SCampaign> campaigns = getAllActiveCampaigns(context);
        HashSet<Integer> locationIds = new HashSet<Integer>();
        for (SCampaign cam : campaigns) {
            Integer[] lids = cam.getLocationIds();
            if (lids != null && lids.length > 0) {
                locationIds.addAll(Arrays.asList(lids));
            }
        }

        ArrayList<SLocation> objects;
        if (locationIds.size() <= 0) {
            objects = new ArrayList<SLocation>(0);
        } else {
            objects = new ArrayList<SLocation>(locationIds.size());
            for (Integer id : locationIds) {
                SLocation obj = getLocationById(context, id);
                if (obj != null) {
                    objects.add(obj);
                }
            }
        }
        return objects;
    }

    public ArrayList<SCategory> getAllActiveCategories(Context context) {
        ArrayList<SCategory> categories = getAllCategories(context);
        ArrayList<SCategory> activeCategories = new ArrayList<SCategory>();
        ArrayList<SCampaign> campaigns = getAllActiveCampaigns(context);
        HashSet<Integer> categoryIds = new HashSet<Integer>();
        for (SCampaign cam : campaigns) {
            Integer[] cids = cam.getCategoryIds();
            if (cids != null && cids.length > 0) {
                categoryIds.addAll(Arrays.asList(cids));
            }
        }
        for (SCategory cat : categories) {
            if (categoryIds.contains(cat.getId())) {
                activeCategories.add(cat);
            }
        }
        return activeCategories;
    }

    /**
     * This method gets all categories of active campaigns at a given location
     *
     * @param context    android context to transverse through contents
     * @param locationId Id of a location
     * @return array list of {@link SCategory}
     */
    public ArrayList<SCategory> getAllActiveCategories(Context context, Integer locationId) {
        ArrayList<SCategory> categories = getAllCategories(context);
        ArrayList<SCategory> activeCategories = new ArrayList<SCategory>();
        ArrayList<SCampaign> campaigns = getAllActiveCampaigns(context);
        HashSet<Integer> categoryIds = new HashSet<Integer>();
        for (SCampaign cam : campaigns) {
            if (cam.belongsToLocation(locationId)) {
                Integer[] cids = cam.getCategoryIds();
                if (cids != null && cids.length > 0) {
                    categoryIds.addAll(Arrays.asList(cids));
                }
            }
        }
        for (SCategory cat : categories) {
            if (categoryIds.contains(cat.getId())) {
                activeCategories.add(cat);
            }
        }
        return activeCategories;
    }

    /**
     * This method gets all the merchant categories that are active with outlets at a given location.
     *
     * @param context    android context to transverse through contents
     * @param locationId Id of a location
     * @return array list of {@link SCategory}
     */
    public ArrayList<SCategory> getCategories(Context context, Integer locationId) {
        ArrayList<SCategory> categories = getAllCategories(context);
        ArrayList<SCategory> activeCategories = new ArrayList<SCategory>();
        ArrayList<SOutlet> outlets = getOutletsBy(context, locationId, null);
        HashSet<Integer> categoryIds = new HashSet<Integer>();
        for (SOutlet outlet : outlets) {
            SMerchant merchant = getMerchantById(context, outlet.getMerchantId());
            if (merchant != null) {
                Integer[] cids = merchant.getCategoryIds();
                if (cids != null && cids.length > 0) {
                    categoryIds.addAll(Arrays.asList(cids));
                }
            }
        }
        for (SCategory cat : categories) {
            if (categoryIds.contains(cat.getId())) {
                activeCategories.add(cat);
            }
        }
        return activeCategories;
    }

    public ArrayList<SCampaign> getAllActiveCampaigns(Context context) {
        return getch(context).getAllLiveCampaigns();
    }

    /**
     * This method gets all the merchants that belongs to active campaigns
     *
     * @param context android context to transverse through contents
     * @return array list of {@link SMerchant}
     */
    public ArrayList<SMerchant> getAllActiveMerchants(Context context) {
        ArrayList<SCampaign> campaigns = getAllActiveCampaigns(context);
        HashSet<Integer> merchantIds = new HashSet<Integer>();
        for (SCampaign cam : campaigns) {
            Integer mid = cam.getMerchantId();
            if (mid != null && mid != 0) {
                merchantIds.add(mid);
            }
        }

        ArrayList<SMerchant> objects;
        if (merchantIds.size() <= 0) {
            objects = new ArrayList<SMerchant>(0);
        } else {
            objects = new ArrayList<SMerchant>(merchantIds.size());
            for (Integer id : merchantIds) {
                SMerchant obj = getMerchantById(context, id);
                if (obj != null) {
                    objects.add(obj);
                }
            }
        }
        return objects;
    }

    /**
     * This method gets all new coupons that user has
     *
     * @param context android context to transverse through contents
     * @return array list of {@link SCoupon}
     */
    public ArrayList<SCoupon> getAllNewCoupons(Context context) {
        return getch(context).getAllNewCoupons();
    }

    /**
     * This method gets all used coupons that user has
     *
     * @param context android context to transverse through contents
     * @return array list of {@link SCoupon}
     */
    public ArrayList<SCoupon> getAllUsedCoupons(Context context) {
        return getch(context).getAllUsedCoupons();
    }

    /*************************************************************
     *
     * User public methods
     *
     **************************************************************
     */

    /**
     * get user id
     *
     * @param context context
     * @return user id
     */
    public Integer getUserId(Context context) {
        return !isSignedIn(context) ? null : getch(context).getUser().getId();
    }

    /**
     * get username
     *
     * @param context android context to transverse through contents
     * @return user name
     */
    public String getUsername(Context context) {
        return !isSignedIn(context) ? null : getch(context).getUser().getEmail();
    }

    /**
     * get password
     *
     * @param context android context to transverse through contents
     * @return password
     */
    private String getPassword(Context context) {
        return !isSignedIn(context) ? null : getch(context).getUser().getPassword();
    }

    /**
     * get user given name
     *
     * @param context android context to transverse through contents
     * @return given name
     */
    public String getGivenName(Context context) {
        return !isSignedIn(context) ? null : getch(context).getUser().getGivenName();
    }

    /**
     * get user family name
     *
     * @param context android context to transverse through contents
     * @return family name
     */
    public String getFamilyName(Context context) {
        return !isSignedIn(context) ? null : getch(context).getUser().getFamilyName();
    }

    /**
     * get user name
     *
     * @param context android context to transverse through contents
     * @return full name
     */
    public String getFullName(Context context) {
        if (!isSignedIn(context))
            return null;
        String gn = getch(context).getUser().getGivenName();
        String fn = getch(context).getUser().getFamilyName();
        if (fn == null) fn = "";
        if (gn == null) gn = "";
        return gn + " " + fn;

    }

    /**
     * get user gender
     *
     * @param context android context to transverse through contents
     * @return gender if logged in else null
     */
    public SUser.Gender getGender(Context context) {
        return !isSignedIn(context) ? null : getch(context).getUser().getGender();
    }

    /**
     * get user date of birth
     *
     * @param context android context to transverse through contents
     * @return dob if logged in else null
     */
    public String getDob(Context context) {
        return !isSignedIn(context) ? null : getch(context).getUser().getDob();
    }

    /**
     * get membership ID
     *
     * @param context android context to transverse through contents
     * @return membership ID if logged in else null
     */
    public String getMembershipId(Context context) {
        return !isSignedIn(context) ? null : getch(context).getUser().getMembershipId();
    }

    /**
     * get user follow list
     *
     * @param context android context to transverse through contents
     * @return array list of {@link SFollow}
     */
    public ArrayList<SFollow> getFollowList(Context context) {
        return !isSignedIn(context) ? null : getch(context).getUser().getFollowList();
    }

    /**
     * get user follow status
     *
     * @param context   android context to transverse through contents
     * @param followId  ID of a follow
     * @param followTye ID of a follow type
     * @return {@link com.mimelor.model.SFollow.Status}
     */
    public SFollow.Status getFollowStatus(Context context, SFollow.Type followTye, Integer followId) {
        if (!isSignedIn(context))
            return null;
        SFollow f = getch(context).getUser().getFollow(followId, followTye);
        return f == null ? SFollow.Status.UNFOLLOW : f.getStatus();

    }

    /**
     * get user email
     *
     * @param context android context to transverse through contents
     * @return email if logged in else null
     */
    public String getEmail(Context context) {
        return !isSignedIn(context) ? null : getch(context).getUser().getEmail();
    }

    /**
     * get user phone number
     *
     * @param context android context to transverse through contents
     * @return phone no if logged in else null
     */
    public String getPhoneNo(Context context) {
        return !isSignedIn(context) ? null : getch(context).getUser().getPhoneNo();
    }

    /**
     * get the user account type.
     *
     * @param context android context to transverse through contents
     * @return account type
     */
    public SUser.AccountType getAccountType(Context context) {
        return !isSignedIn(context) ? null : getch(context).getUser().getAccountType();
    }

    public boolean isPreferenceEnable(Context context, SUser.Preference p) {
        return isSignedIn(context) && getch(context).getUser().getPreferenceStatus(p) != PreferenceStatus.DISABLE;
    }

    /**
     * get user follow
     *
     * @param context  android context to transverse through contents
     * @param followId ID of a follow
     * @param type     type of follow
     * @return {@link SFollow} if logged in else null
     */
    public SFollow getFollow(Context context, Integer followId, SFollow.Type type) {
        return !isSignedIn(context) ? null : getch(context).getUser().getFollow(followId, type);
    }

    /*************************************************************
     *
     * Request Methods
     *
     **************************************************************
     */
    public AsyncTask requestSetUserFollows(final Context context, final ArrayList<SFollow> followList, SRequest.AsyncTaskListner listner) {
        AsyncTask task = new AsyncTask(new RequestRunable() {
            @Override
            public Response run() {
                SUser user = getch(context).getUser();
                Response response;
                try {
                    GResponse<ResponseData> gresponse = getsh(context).requestSetUserFollow(context, user, followList);
                    if (gresponse != null && gresponse.result == Result.OK) {
                        user.updateFollows(followList);
                        getch(context).updateUser(user);
                    }
                    response = new Response(gresponse);
                } catch (Exception e) {
                    response = Response.errorResponseFor(e);
                }
                return response;
            }
        }, listner);
        task.execute((Void) null);
        return task;
    }

    public synchronized boolean updateUserFollow(Context context) {
        SUser user = getch(context).getUser();

        GResponse<GGetUserFollow> response = null;
        try {
            response = getsh(context).requestGetUserFollow(context, user);
        } catch (Exception e) {
            return false;
        }

        if (response != null && response.result == ServiceResponse.Result.OK && response.data != null && response.data.list != null) {
            for (SFollow f : response.data.list) {
                f.setStatus(SFollow.Status.FOLLOW);
            }

            user.setFollowList(response.data.list);
            getch(context).updateUser(user);
            return true;
        } else {
            return false;
        }
    }

    public boolean isRedemptionCodeValid(Context context, Integer couponId, String redemptionCode) {
        SCoupon coupon = getCouponById(context, couponId);
        SCampaign campaign = coupon == null ? null : getCampaignById(context, coupon.getCampaignId());
        if (coupon != null && campaign != null) {
            String redeemptionCodesString = campaign.getMerchantRedemptionCode();
            if (redeemptionCodesString != null) {
                String[] redeemptionCodes = redeemptionCodesString.split(",");
                if (redeemptionCodes == null || redeemptionCodes.length == 0) {
                    return false;
                } else {
                    for (String code : redeemptionCodes) {
                        if (code.equalsIgnoreCase(redemptionCode)) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        }
        return false;
    }

    public AsyncTask requestCreateCouponSynchronously(final Context context, final Integer campaignId, final PaymentMethod paymentMethod, AsyncTaskListner listner) {
        AsyncTask task = new AsyncTask(new RequestRunable() {
            @Override
            public Response run() {
                Response response;
                try {
                    GResponse<GCreateCoupon> couponResponse = getsh(context).requestCreateCoupon(context, getch(context).getUser(), campaignId, paymentMethod, getLatitude(), getLongitude());
                    if (couponResponse != null && couponResponse.result == ServiceResponse.Result.OK) {
                        HashMap<String, String> result = new HashMap<String, String>(2);
                        SCampaign campaign = getCampaignById(context, campaignId);
                        TransactionType transType = TransactionType.NON_TRANSACTIONAL;
                        if (campaign != null && campaign.getTransactionType() != null) {
                            transType = campaign.getTransactionType();
                        }

                        if (transType == TransactionType.TRANSACTIONAL && campaign.getCampaignValue() > 0) {
                            GResponse<GMakePaymentCoupon> makePaymentresponse = getsh(context).requestMakePaymentCoupon(context, getch(context).getUser(), couponResponse.data.transactionId, couponResponse.data.paymentMethod);
                            if (makePaymentresponse != null && makePaymentresponse.result == ServiceResponse.Result.OK) {
                                result.put("token", makePaymentresponse.data.token);
                                result.put("paypalAccount", makePaymentresponse.data.paypalAccount.name());
                                if (makePaymentresponse.data.paymentMethod != null)
                                    result.put("paymentMethod", makePaymentresponse.data.paymentMethod.name());
                                if (couponResponse.data.transactionId != null)
                                    result.put("transactionId", couponResponse.data.transactionId.toString());

                                response = new Response(true, result, null);
                            } else {
                                response = new Response(makePaymentresponse);
                            }
                        } else {
                            if (transType == TransactionType.TRANSACTIONAL && campaign.getCampaignValue() == 0) {
                                result.put("couponId", couponResponse.data.couponId.toString());
                                result.put("transactionId", couponResponse.data.transactionId.toString());
                                if (couponResponse.data.paymentMethod != null)
                                    result.put("paymentMethod", couponResponse.data.paymentMethod.name());

                                updateCouponsSynchronusly(context);
                                AlarmReceiver.scheduleCouponExpiryNotification(context, couponResponse.data.couponId);
                            } else {
                                result.put("couponId", couponResponse.data.couponId.toString());
                                result.put("transactionId", couponResponse.data.transactionId.toString());
                                if (couponResponse.data.paymentMethod != null)
                                    result.put("paymentMethod", couponResponse.data.paymentMethod.name());

                                updateCouponsSynchronusly(context);
                                AlarmReceiver.scheduleCouponExpiryNotification(context, couponResponse.data.couponId);
                            }

                            response = new Response(true, result, null);
                        }
                    } else {
                        response = new Response(couponResponse);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    response = Response.errorResponseFor(e);
                }

                return response;
            }
        }, listner);
        task.execute((Void) null);
        return task;
    }

    public AsyncTask requestConfirmPaymentCoupon(final Context context, final String transactionToken, final Integer transactionId, AsyncTaskListner listner) {
        AsyncTask task = new AsyncTask(new RequestRunable() {
            @Override
            public Response run() {
                Response response;
                try {
                    GResponse<GConfirmPaymentCoupon> couponResponse = getsh(context).requestConfirmPaymentCoupon(context, getch(context).getUser(), transactionId, transactionToken, getLongitude(), getLatitude());
                    if (couponResponse != null && couponResponse.result == ServiceResponse.Result.OK) {
                        HashMap<String, String> result = new HashMap<String, String>(2);
                        if (couponResponse.data.couponId != null)
                            result.put("couponId", couponResponse.data.couponId.toString());
                        if (couponResponse.data.campaignId != null)
                            result.put("campaignId", couponResponse.data.campaignId.toString());

                        updateCouponsSynchronusly(context);
                        AlarmReceiver.scheduleCouponExpiryNotification(context, couponResponse.data.couponId);
                        response = new Response(true, result, null);
                    } else {
                        response = new Response(couponResponse);
                    }
                } catch (Exception e) {
                    response = Response.errorResponseFor(e);
                }
                return response;
            }
        }, listner);
        task.execute((Void) null);
        return task;
    }

    public AsyncTask requestRevokePurchaseCoupon(final Context context, final Integer campaignId, AsyncTaskListner listner) {
        AsyncTask task = new AsyncTask(new RequestRunable() {
            @Override
            public Response run() {
                Response response;
                try {
                    GResponse<ResponseData> couponResponse = getsh(context).requestRevokePurchaseCoupon(context, getch(context).getUser(), campaignId);
                    response = new Response(couponResponse);
                } catch (Exception e) {
                    response = Response.errorResponseFor(e);
                }
                return response;
            }
        }, listner);
        task.execute((Void) null);
        return task;
    }

    private Response redeemCouponOffline(Context context, Integer couponId, String redemptionCode, Date timestamp, Double latitude, Double longtitude) {
        Response response;
        SCoupon coupon = getCouponById(context, couponId);
        if (coupon == null) {
            response = Response.unKnownErrorRespnse();
        } else {

            if (coupon.getStatus() != SCoupon.CouponStatus.NEW) {
                if (coupon.getStatus() == SCoupon.CouponStatus.REDEEMED || coupon.getStatus() == SCoupon.CouponStatus.REDEEMED_OFFLINE || coupon.getStatus() == SCoupon.CouponStatus.REFUNDED) {
                    return new Response(SRequest.ERROR_CODE_COUPON_ALREADY_REDEEMED, "Coupon is already redeemed");
                } else if (coupon.getStatus() == SCoupon.CouponStatus.EXPIRED) {
                    return new Response(SRequest.ERROR_CODE_COUPON_EXPIRED, "Coupon is expired");
                }
            }

            SCampaign campaign = getCampaignById(context, coupon.getCampaignId());
            if (campaign != null && !campaign.isCouponExpired()) {
                if (campaign.getTransactionType() == TransactionType.TRANSACTIONAL) {
                    response = Response.unKnownErrorRespnse();
                } else {
                    if (!isRedemptionCodeValid(context, couponId, redemptionCode)) {
                        response = new Response(SRequest.ERROR_CODE_INVALID_REDEEMPTION_CODE, "Invalid redeemption code");
                    } else {
                        PostBody postBody = new PostBody("", "", "");
                        postBody.params.couponId = couponId;
                        postBody.params.timestamp = Utility.getDateAsString(timestamp);
                        postBody.params.redemptionCode = redemptionCode;
                        postBody.params.latitude = latitude;
                        postBody.params.longitude = longtitude;
                        postBody.params.userEmail = getEmail(context);
                        postBody.params.password = Utility.getMD5String(getPassword(context));
                        postBody.params.accountType = getAccountType(context);

                        String offlineInfo = Utility.getJson(postBody);

                        coupon.setStatus(SCoupon.CouponStatus.REDEEMED_OFFLINE);
                        coupon.setTime(timestamp);
                        coupon.setOfflineInfo(offlineInfo);
                        getch(context).updateObject(coupon);

                        AlarmReceiver.cancelScheduledCouponExpiryNotification(context, coupon.getId());

                        response = new Response(true, null, null);
                    }
                }
            } else {
                response = new Response(SRequest.ERROR_CODE_COUPON_EXPIRED, "Coupon is expired");
            }
        }
        return response;
    }

    public AsyncTask requestRedeemCoupon(final Context context, final Integer couponId, final String redemptionCode, final Date timestamp, AsyncTaskListner listner) {
        AsyncTask task = new AsyncTask(new RequestRunable() {
            @Override
            public Response run() {
                Response response;
                try {
                    GResponse<ResponseData> couponResponse = getsh(context).requestRedeemCoupon(context, getch(context).getUser(), couponId, redemptionCode, timestamp, getLongitude(), getLatitude());
                    if (couponResponse != null && couponResponse.result == ServiceResponse.Result.OK) {
                        SCoupon coupon = getCouponById(context, couponId);
                        if (coupon != null) {
                            coupon.setStatus(SCoupon.CouponStatus.REDEEMED);
                            coupon.setTime(timestamp);
                            getch(context).updateObject(coupon);

                            AlarmReceiver.cancelScheduledCouponExpiryNotification(context, coupon.getId());
                        }
                    }
                    response = new Response(couponResponse);
                } catch (NoInternetConnectionException e) {
                    SCoupon coupon = getCouponById(context, couponId);
                    if (coupon == null) {
                        response = Response.unKnownErrorRespnse();
                    } else {
                        SCampaign campaign = getCampaignById(context, coupon.getCampaignId());
                        if (campaign == null) {
                            response = Response.unKnownErrorRespnse();
                        } else {
                            if (campaign != null && campaign.getTransactionType() == TransactionType.TRANSACTIONAL) {
                                response = Response.noInternetConnectionErrorResponse();
                            } else {
                                response = redeemCouponOffline(context, couponId, redemptionCode, timestamp, getLatitude(), getLongitude());
                            }
                        }
                    }
                } catch (NotSignedInException e) {
                    response = Response.notSignedInErrorResponse();
                } catch (Exception e) {
                    response = Response.errorResponseFor(e);
                }
                return response;
            }
        }, listner);
        task.execute((Void) null);
        return task;
    }

    public synchronized boolean syncOfflineCouponsSynchronusly(Context context) {
        boolean ok;
        if (Utility.isConnectedToInternet(context) == false) return false;

        ArrayList<SCoupon> coupons = getch(context).getAllOfflineRedeemedCoupons();
        if (coupons == null)
            return false;
        else if (coupons.size() == 0)
            return true;

        Gson gson = new Gson();
        for (SCoupon coupon : coupons) {
            if (coupon.getStatus() == SCoupon.CouponStatus.REDEEMED_OFFLINE && coupon.getOfflineInfo() != null) {
                PostBody postBody = null;
                try {
                    postBody = gson.fromJson(coupon.getOfflineInfo(), PostBody.class);
                } catch (Exception e) {
                }
                if (postBody == null || postBody.params == null || postBody.params.accountType == null || postBody.params.userEmail == null
                        || postBody.params.password == null || postBody.params.couponId == null || postBody.params.redemptionCode == null) {
                    continue;
                }

                ok = false;
                GResponse<ResponseData> couponResponse = null;
                try {
                    couponResponse = getsh(context).requestRedeemOfflineCoupon(context, postBody.params);
                } catch (NoInternetConnectionException e) {
                    return false;
                } catch (NotSignedInException e) {
                } catch (SocketTimeoutException e) {
                } catch (UnknownHostException e) {
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (couponResponse != null && couponResponse.result == ServiceResponse.Result.OK) {
                    coupon.setStatus(SCoupon.CouponStatus.REDEEMED);
                    coupon.setTime(Utility.getDate(postBody.params.timestamp));
                    coupon.setOfflineInfo(null);
                    getch(context).updateObject(coupon);
                }
            }
        }

        ok = true;
        return ok;
    }

    public boolean requestTrackActivity(Context context, TrackActionType actionType, TrackObjectType objectType, Integer objectId) throws NoInternetConnectionException, SocketTimeoutException, UnknownHostException {
        GResponse<ResponseData> response = getsh(context).requestTrackActivity(context, getch(context).getUser(), actionType, objectType, objectId, getLongitude(), getLatitude());
        return response != null && response.result != Result.NOK;
    }

    public void requestTrackGoogleAnalyticsActivity(Context context, String category, String action, String label, Long value) {
        try {
            if (isGoogleAnalyticsEnable(context) == true) {
                GoogleAnalytics.getInstance(context).getDefaultTracker().sendEvent(category, action, label, value);
            }
        } catch (Exception e) {

        }
    }


    public AsyncTask requestContactUs(final Context context, final String title, final String name, final String email, final String inquirytype, final String details, final String phoneno, final Integer locationId, AsyncTaskListner listner) {
        AsyncTask task = new AsyncTask(new RequestRunable() {
            @Override
            public Response run() {
                Response response;
                try {
                    GResponse<ResponseData> r = getsh(context).requestContactUs(context, title, name, email, inquirytype, details, phoneno, locationId);
                    response = new Response(r);
                } catch (Exception e) {
                    response = Response.errorResponseFor(e);
                }
                return response;
            }
        }, listner);
        task.execute((Void) null);
        return task;
    }

    public AsyncTask requestSignIn(final Context context, final String useremail, final String password, AsyncTaskListner listner) {
        signOut(context);
        AsyncTask task = new AsyncTask(new RequestRunable() {
            @Override
            public Response run() {
                Response response;
                try {
                    AccountType accountType = AccountType.EMAIL;
                    GResponse<SUser> loginResponse = getsh(context).requestGetUserDetails(context, useremail, password, accountType, getGCMPushToken(context), getDeviceId(context));
                    if (loginResponse != null && loginResponse.result == Result.OK) {
                        SUser user = loginResponse.data;
                        if (user != null) user.setPassword(password);

                        if (SUser.verifyUser(user)) {
                            signIn(context, user);
                            updateCouponsSynchronusly(context);

                            ArrayList<SCoupon> coupons = getAllCoupons(context);
                            for (SCoupon coupon : coupons) {
                                AlarmReceiver.scheduleCouponExpiryNotification(context, coupon);
                            }
                        }
                    }
                    response = new Response(loginResponse);
                } catch (Exception e) {
                    response = Response.errorResponseFor(e);
                }

                return response;
            }
        }, listner);
        task.execute((Void) null);
        return task;
    }


    public AsyncTask requestFacebookSignInSynchronously(final Context context, final String useremail, final String givenName, final String familyName, final Gender gender, final Date dob, final String phoneNo, AsyncTaskListner listner) {
        signOut(context);
        AsyncTask task = new AsyncTask(new RequestRunable() {
            @Override
            public Response run() {
                Response response;
                try {
                    String password = useremail;
                    AccountType accountType = AccountType.FB;
                    GResponse<SUser> loginResponse = getsh(context).requestCreateUser(context, useremail, password, accountType, givenName, familyName, getGCMPushToken(context), getLatitude(), getLongitude(), gender, dob, phoneNo, null, false);
                    if (loginResponse != null && loginResponse.result == Result.OK) {
                        SUser user = loginResponse.data;
                        if (user != null) user.setPassword(password);

                        if (SUser.verifyUser(user)) {
                            signIn(context, user);
                            updateCouponsSynchronusly(context);

                            ArrayList<SCoupon> coupons = getAllCoupons(context);
                            for (SCoupon coupon : coupons) {
                                AlarmReceiver.scheduleCouponExpiryNotification(context, coupon);
                            }
                        }
                    }
                    response = new Response(loginResponse);
                } catch (Exception e) {
                    response = Response.errorResponseFor(e);
                }

                return response;
            }
        }, listner);
        task.execute((Void) null);
        return task;
    }

    public AsyncTask requestCreateUserAndSignIn(final Context context, final String useremail, final String password, final AccountType accountType, final String givenName, final String familyName,
                                                final Gender gender, final Date dob, final String phoneNo, final String membershipId, final boolean acceptEmailNotifications, AsyncTaskListner listner) {
        AsyncTask task = new AsyncTask(new RequestRunable() {
            @Override
            public Response run() {
                Response response;
                try {

                    GResponse<SUser> loginResponse = getsh(context).requestCreateUser(context, useremail, password, accountType, givenName, familyName, getGCMPushToken(context), getLatitude(), getLongitude(), gender, dob, phoneNo, membershipId, acceptEmailNotifications);
                    if (loginResponse != null && loginResponse.result == Result.OK) {
                        SUser user = loginResponse.data;
                        if (user != null) user.setPassword(password);
                        if (SUser.verifyUser(user)) signIn(context, user);
                    }
                    response = new Response(loginResponse);
                } catch (Exception e) {
                    response = Response.errorResponseFor(e);
                }

                return response;
            }
        }, listner);
        task.execute((Void) null);
        return task;
    }

    public AsyncTask requestUpdateUserProfile(final Context context, final String newPassword, final String givenName, final String familyName, final Gender gender, final Date dob,
                                              final String phoneNo, final String membershipId, AsyncTaskListner listner) {
        AsyncTask task = new AsyncTask(new RequestRunable() {
            @Override
            public Response run() {
                Response response;
                try {
                    GResponse<SUser> profileResponse = getsh(context).requestUpdateUserProfile(context, getch(context).getUser(), givenName, familyName, newPassword, gender, dob, phoneNo, membershipId);
                    if (profileResponse != null && profileResponse.result == Result.OK) {
                        SUser user = getch(context).getUser();
                        if (newPassword != null) user.setPassword(newPassword);
                        if (givenName != null) user.setGivenName(givenName);
                        if (familyName != null) user.setFamilyName(familyName);
                        if (gender != null) user.setGender(gender);
                        if (dob != null) user.setDob(Utility.getDateAsString(dob));
                        if (phoneNo != null) user.setPhoneNo(phoneNo);
                        if (membershipId != null) user.setMembershipId(membershipId);
                        if (SUser.verifyUser(user)) signIn(context, user);
                        getch(context).updateConfigration(ServiceType.GetActiveCampaigns.name(), "0");
                        getch(context).updateConfigration(ServiceType.GetActiveFeaturedCampaigns.name(), "0");
                    }
                    response = new Response(profileResponse);
                } catch (Exception e) {
                    response = Response.errorResponseFor(e);
                }
                return response;
            }
        }, listner);
        task.execute((Void) null);
        return task;
    }


    public AsyncTask requestUpdateUserPreference(final Context context, final ArrayList<HashMap<Preference, PreferenceStatus>> preferences, AsyncTaskListner listner) {
        AsyncTask task = new AsyncTask(new RequestRunable() {
            @Override
            public Response run() {
                SUser user = getch(context).getUser();
                Response response;

                try {
                    GResponse<ResponseData> gresponse = getsh(context).requestUpdateUserPreference(context, user, getch(context).getGCMPushToken(), preferences);
                    if (gresponse != null && gresponse.result == Result.OK) {
                        for (HashMap<Preference, PreferenceStatus> p : preferences) {
                            Iterator<Map.Entry<Preference, PreferenceStatus>> it = p.entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry<Preference, PreferenceStatus> pairs = it.next();
                                user.setPreferenceStatus(pairs.getKey(), pairs.getValue());
                                it.remove(); // avoids a ConcurrentModificationException
                            }
                        }

                        getch(context).updateUser(user);
                    }

                    response = new Response(gresponse);
                } catch (Exception e) {
                    response = Response.errorResponseFor(e);
                }

                return response;
            }
        }, listner);
        task.execute((Void) null);
        return task;
    }

    public AsyncTask requestForgetPassword(final Context context, final String userEmail, AsyncTaskListner listner) {
        AsyncTask task = new AsyncTask(new RequestRunable() {
            @Override
            public Response run() {
                Response response;
                try {
                    GResponse<ResponseData> resetResponse = getsh(context).requestForgotPassword(context, userEmail);
                    if (resetResponse != null && resetResponse.result == ServiceResponse.Result.OK) {

                    }
                    response = new Response(resetResponse);
                } catch (Exception e) {
                    response = Response.errorResponseFor(e);
                }

                return response;
            }
        }, listner);
        task.execute((Void) null);
        return task;
    }

    public AsyncTask requestResetPassword(final Context context, final String token, final String newPassword, AsyncTaskListner listner) {
        AsyncTask task = new AsyncTask(new RequestRunable() {
            @Override
            public Response run() {
                Response response;
                try {
                    GResponse<ResponseData> resetResponse = getsh(context).requestRestPassword(context, token, newPassword);
                    if (resetResponse != null && resetResponse.result == Result.OK) {

                    }
                    response = new Response(resetResponse);
                } catch (Exception e) {
                    response = Response.errorResponseFor(e);
                }

                return response;
            }
        }, listner);
        task.execute((Void) null);
        return task;
    }

    private static final String PRIVATE_CONFIG_KEY_PREFIX = "PRIVATE_CONFIG_KEY_PREFIX-";
    private static final String PRIVATE_SERVER_DEFAULTS_CONFIG_KEY_PREFIX = "PRIVATE_SERVER_DEFAULTS_CONFIG_KEY_PREFIX-";

    public String getUserDefault(Context context, String key) {
        return getch(context).getConfigration(PRIVATE_CONFIG_KEY_PREFIX + key);
    }

    public void setUserDefault(Context context, String key, String value) {
        getch(context).updateConfigration(PRIVATE_CONFIG_KEY_PREFIX + key, value);
    }

    private HashMap<String, String> _serverDefaults;

    private void setServerDefaults(Context context, HashMap<String, String> defaults) {
        String json = Utility.getJson(defaults);
        if (json != null) {
            getch(context).updateConfigration(PRIVATE_SERVER_DEFAULTS_CONFIG_KEY_PREFIX, json);
            _serverDefaults = defaults;
        }
    }

    private HashMap<String, String> serverDefaults(Context context) {
        if (_serverDefaults == null) {
            String serverDefaultsJson = getch(context).getConfigration(PRIVATE_SERVER_DEFAULTS_CONFIG_KEY_PREFIX);
            if (serverDefaultsJson != null) {
                try {
                    Gson gson = new Gson();
                    Type typeOfSrc = new TypeToken<HashMap<String, String>>() {
                    }.getType();
                    _serverDefaults = gson.fromJson(serverDefaultsJson, typeOfSrc);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (_serverDefaults == null) {
            _serverDefaults = new HashMap<String, String>();
        }

        return _serverDefaults;
    }

    public String getServerDefault(Context context, String key) {
        String value = null;
        HashMap<String, String> map = serverDefaults(context);
        if (map != null && map.containsKey(key)) {
            value = map.get(key);
        }

        return value;
    }

    public synchronized boolean updateServerConfigrations(Context context) {
        SServiceHandler.ServiceType serviceType = SServiceHandler.ServiceType.GetConfigurations;
        String lastSyncTime = getch(context).getConfigration(serviceType.name());
        GResponse<GGetConfigrations> response = null;
        try {
            response = getsh(context).requestServerConfigrations(context, lastSyncTime);
        } catch (Exception e) {
        }
        boolean ok = false;
        if (response != null && response.result != Result.NOK) {
            ok = true;
            if (response.data != null && response.data.configurations != null && response.data.configurations.size() > 0) {
                HashMap<String, String> defaults = serverDefaults(context);
                defaults.putAll(response.data.configurations);
                setServerDefaults(context, defaults);
                if (response.data.lastSyncTime != null)
                    getch(context).updateConfigration(serviceType.name(), response.data.lastSyncTime);
            }
        } else {
            ok = false;
        }

        return ok;
    }

    public boolean exportDb(Context context, String sdCardPath) {
        signOut(context);
        setUserDefault(context, "CURRENT_SELECTED_LOCATION_KEY", null);
        getch(context).deleteAll(DbTable.CAMPAIGN);
        getch(context).updateConfigration(ServiceType.GetActiveCampaigns.name(), null);
        getch(context).deleteAll(DbTable.FEATURED_CAMPAIGN);
        getch(context).updateConfigration(ServiceType.GetActiveFeaturedCampaigns.name(), null);
        getch(context).deleteAll(DbTable.EVENT);
        getch(context).updateConfigration(ServiceType.GetActiveEventCampaigns.name(), null);
        getch(context).deleteAll(DbTable.COUPON);
        getch(context).updateConfigration(ServiceType.GetCoupons.name(), null);

        if (sdCardPath == null) {
            File cacheDir = new File(Environment.getExternalStorageDirectory(), "SCACHE");
            sdCardPath = cacheDir.getAbsolutePath() + "/" + "mimelor.sqlite";
        }
        return getch(context).exportDb(context, sdCardPath);
    }

}
