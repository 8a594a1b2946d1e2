/*
 * Turns mall geofence events into featured-campaign alerts. On entering the fence it settles on a
 * mall id, refreshes campaigns, featured campaigns, merchants and locations on a worker thread,
 * then follows the chain from location to featured campaign to campaign. It shows a notification
 * only when three capping counters, kept in a private preferences file, all allow it. Dwelling
 * inside the fence restarts monitoring, and leaving it only posts a debug note. The context and
 * mall id stored by onReceive are shared with the worker thread and every helper, so those helpers
 * work only after onReceive has run.
 */
package com.mimelor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.mimelor.SClientManager;
import com.mimelor.device.DeviceUtility;
import com.mimelor.exception.NoInternetConnectionException;
import com.mimelor.internal.Utility;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SFeaturedCampaign;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SUser;

import java.util.Date;

public class SLocationGeofenceTransitionReceiver extends BroadcastReceiver {

    private static final String TAG = "SLocationGeofenceTransitionReceiver";

    /**
     * Set on each onReceive and read later by the worker thread and by all lookup and preference
     * helpers.
     */
    private Context mContext;
    /**
     * Id of the mall entered, with -1 meaning unknown. It is written in onReceive before the
     * worker thread starts and read on that thread by contentUpdateFinished.
     */
    private Integer mLocationId;

    public SLocationGeofenceTransitionReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, intent.getExtras().toString());
        mContext = context;
        // Get the geofence transition type from the intent
        int transition = LocationClient.getGeofenceTransition(intent);
        // Only enter, dwell and exit are handled. Any other transition value matches no case and
        // does nothing.
        switch (transition) {
        case Geofence.GEOFENCE_TRANSITION_ENTER: {
            Utility.debugNotification(mContext, "enter mall");
            // The id carried by the geofence intent is only a fallback. If SClientManager names a
            // nearest location, that id replaces it, so -1 remains only when both are missing.
            mLocationId = intent.getExtras().getInt(SLocationReceiver.LOCATION_ID_KEY, -1);
            SLocation nearestLocation = SClientManager.getInstance().getNearestLocation(context);
            if (nearestLocation != null)
                mLocationId = nearestLocation.getId();
            if (mLocationId == -1) {
                Log.d(TAG, "receiver intent doen't contain location id");
                Utility.debugNotification(mContext, "error exit mall loc = null");
            } else {
                // The update calls are synchronous, so they run on a new thread. The alert logic
                // waits until all four have been attempted.
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            SClientManager.getInstance().updateCampaignsSynchronusly(mContext);
                            SClientManager.getInstance().updateFeaturedCampaignsSynchronusly(mContext);
                            SClientManager.getInstance().updateMerchantsSynchronusly(mContext);
                            SClientManager.getInstance().updateLocationsSynchronusly(mContext);
                        } catch (Exception e) {
                        } finally {
                            // Called in finally, so the alert check still runs on whatever data is
                            // stored when an update throws. The exception itself is dropped.
                            contentUpdateFinished();
                        }
                    }
                });
                thread.start();
            }
        }
        break;
        case Geofence.GEOFENCE_TRANSITION_DWELL: {
            Utility.debugNotification(mContext, "dwell mall");
            // Staying inside the mall fence restarts monitoring through SClientManager. No alert
            // logic runs on this path.
            SClientManager.getInstance().startMonitoring(mContext);
        }
        break;
        case Geofence.GEOFENCE_TRANSITION_EXIT: {
            // Leaving the mall fence posts a debug note and nothing else.
            Utility.debugNotification(mContext, "exit mall");
        }
        break;
        }
    }

    /**
     * Returns null for the -1 sentinel without calling SClientManager. The three lookup helpers
     * below follow the same pattern.
     */
    private SLocation getLocationById(Integer locationId) {
        SLocation location = null;
        if (locationId == -1) {
            location = null;
        } else {
            location = SClientManager.getInstance().getLocationById(mContext, locationId);
        }
        return location;
    }

    private SFeaturedCampaign getFeaturedCampaignAtLocation(Integer locationId) {
        SFeaturedCampaign featuredCampaign = null;
        if (locationId == -1) {
            featuredCampaign = null;
        } else {
            // Passes true as the third argument. A null result means the location has no featured
            // campaign, which contentUpdateFinished reports as NO_FC_AVAILABLE.
            featuredCampaign = SClientManager.getInstance().getFeaturedCampaignAtLocation(mContext, locationId, true);
        }
        return featuredCampaign;
    }

    private SCampaign getCampaignById(Integer campaignId) {
        SCampaign campaign = null;
        if (campaignId == -1) {
            campaign = null;
        } else {
            campaign = SClientManager.getInstance().getCampaignById(mContext, campaignId);
        }
        return campaign;
    }

    private SMerchant getMerchantById(Integer merchantId) {
        SMerchant merchant = null;
        if (merchantId == -1) {
            merchant = null;
        } else {
            merchant = SClientManager.getInstance().getMerchantById(mContext, merchantId);
        }
        return merchant;
    }

    /**
     * Runs on the worker thread after the content refresh. It walks from location to featured
     * campaign to campaign and stops with a debug note or an analytics event at the first missing
     * link. Only a found campaign that passes the capping rules reaches showFeaturedAlert.
     */
    private void contentUpdateFinished() {
        // Used only in the log line for a missing featured campaign.
        Date date = new Date();
        SLocation location = getLocationById(mLocationId);

        if (location == null) {
            Utility.debugNotification(mContext, "mall not found " + mLocationId);

            Log.d(TAG, "Location not found in the database: id = " + mLocationId);
        } else {
            // Sent before the featured campaign lookup, so every found location is counted even
            // when no alert follows.
            SClientManager.getInstance().requestTrackGoogleAnalyticsActivity(mContext, "GEOFENCE",
                    "DID_ENTER_LOCATION", "" + location.getName(), null);
            SFeaturedCampaign fCampaign = getFeaturedCampaignAtLocation(mLocationId);
            if (fCampaign == null) {
                Utility.debugNotification(mContext, "FC not found for loc id = " + mLocationId);
                Log.d(TAG, "Featured campaign not found for location id = " + mLocationId + " at " + date.toString());
                SClientManager.getInstance().requestTrackGoogleAnalyticsActivity(mContext, "GEOFENCE",
                        "DID_ENTER_LOCATION", "NO_FC_AVAILABLE", null);
            } else {
                // The featured campaign holds only a campaign id, so the full campaign is looked
                // up separately.
                SCampaign campaign = getCampaignById(fCampaign.getCampaignId());
                if (campaign == null) {
                    Log.d(TAG, "Campaign not found for id = " + fCampaign.getCampaignId());
                    Utility.debugNotification(mContext, "error campaigb not found = "
                            + fCampaign.getCampaignId());
                } else if (shouldShowFeaturedAlertFor(campaign)) {
                    showFeaturedAlert(location, campaign);
                }
            }
        }
        
    }

    /**
     * The user preference is checked only for a signed-in user, so a signed-out user gets the
     * alert whenever the null checks pass. The counters are raised only on the branch that shows
     * the notification, so a disabled preference uses up no cap.
     */
    private void showFeaturedAlert(SLocation location, SCampaign campaign) {
        if (SClientManager.getInstance().isSignedIn(mContext)
                && !SClientManager.getInstance().isPreferenceEnable(mContext, SUser.Preference.FEATURED_ALERT)) {
            Utility.debugNotification(mContext, "FA are disabled from user pref");
            SClientManager.getInstance().requestTrackGoogleAnalyticsActivity(mContext, "GEOFENCE",
                    "DID_ENTER_LOCATION", "FEATURED_PREFERENCE_DISABLED", null);
        } else if (campaign == null || location == null) {
            Log.d(TAG, "showFeaturedAlert: location or campaign is null");
            Utility.debugNotification(mContext, "showFeaturedAlert: location or campaign is null");

        } else {

            // The app name stands in for a missing merchant. For example, a campaign named Sale
            // with no merchant found produces "Sale at " followed by the app name.
            SMerchant merchant = getMerchantById(campaign.getMerchantId());
            String merchantName = null;
            if (merchant == null) {
                merchantName = Utility.getAppName(mContext);
            } else {
                merchantName = merchant.getName();
            }
            String notiMessage = campaign.getName() + " at " + merchantName;
            // The notification carries the campaign id as a string together with type "c".
            Bundle extras = new Bundle();
            extras.putString("id", "" + campaign.getId());
            extras.putString("type", "c");
            DeviceUtility.showNotification(mContext, Utility.getAppName(mContext), notiMessage, extras, true, true);
            // All three counters are raised together, one for each rule in
            // shouldShowFeaturedAlertFor.
            incrementNumberOfTimesFeaturedAlertShown(campaign);
            incrementNumberOfTimesFeaturedAlertShownToday(campaign);
            incrementNumberOfTimesFeaturedAlertShownToday();
            trackAction(campaign);
        }
    }

    /**
     * Sends the analytics event on the calling thread, then reports the alert on a new thread. The
     * report goes out only when a connection is present, and any exception is printed and
     * otherwise ignored.
     */
    private void trackAction(SCampaign campaign) {
        if (campaign != null) {
            SClientManager.getInstance().requestTrackGoogleAnalyticsActivity(mContext, "GEOFENCE",
                    "DID_ENTER_LOCATION", "FEATURED_ALERT_SENT", null);
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (Utility.isConnectedToInternet(mContext))
                            SClientManager.getInstance().requestTrackActivity(mContext,
                                    SClientManager.TrackActionType.ALERT_SENT, SClientManager.TrackObjectType.CAMPAIGN,
                                    campaign.getId());
                    } catch (NoInternetConnectionException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Checks three caps in order and reports only the first that fails. Example: campaign 7 has
     * been shown once in total and not yet today, while 3 alerts went out today overall. Rule 1
     * passes (1 < 2) and rule 2 passes (0 < 1), but rule 3 fails (3 >= 3), so it returns false and
     * tracks CAPPING_RULE_3_FAIL.
     */
    private boolean shouldShowFeaturedAlertFor(SCampaign campaign) {
        boolean result = false;
        if (campaign == null)
            result = false;
        else if (getNumberOfTimesFeaturedAlertShown(campaign) >= 2) {
            // Rule 1 allows at most 2 alerts per campaign over all time.
            Log.d(TAG, "shouldShowFeaturedAlertFor returning false capping rule 1 fail campaignId = "
                    + campaign.getId());
            Utility.debugNotification(mContext, "capping rule 1 fail");
            SClientManager.getInstance().requestTrackGoogleAnalyticsActivity(mContext, "GEOFENCE",
                    "DID_ENTER_LOCATION", "CAPPING_RULE_1_FAIL", null);
            result = false;
        } else if (getNumberOfTimesFeaturedAlertShownToday(campaign) >= 1) {
            // Rule 2 allows at most 1 alert per campaign per calendar day.
            Log.d(TAG, "shouldShowFeaturedAlertFor returning false capping rule 2 fail campaignId = "
                    + campaign.getId());
            Utility.debugNotification(mContext, "capping rule 2 fail");
            SClientManager.getInstance().requestTrackGoogleAnalyticsActivity(mContext, "GEOFENCE",
                    "DID_ENTER_LOCATION", "CAPPING_RULE_2_FAIL", null);
            result = false;
        } else if (getNumberOfTimesFeaturedAlertShownToday() >= 3) {
            // Rule 3 allows at most 3 alerts per day across all campaigns.
            Log.d(TAG, "shouldShowFeaturedAlertFor returning false capping rule 3 fail campaignId = "
                    + campaign.getId());
            Utility.debugNotification(mContext, "capping rule 3 fail");
            SClientManager.getInstance().requestTrackGoogleAnalyticsActivity(mContext, "GEOFENCE",
                    "DID_ENTER_LOCATION", "CAPPING_RULE_3_FAIL", null);
            result = false;
        }else
            result = true;

        return result;
    }

    /**
     * Name of the private preferences file that holds every capping counter. The three prefixes
     * below are completed with a campaign id, a date, or both.
     */
    private final String FEATURED_ALERT_CAPPING_PREF = "FEATURED_ALERT_CAPPING_PREF";
    private final String CAPPING_RULE_1_KEY = "CAPPING_RULE_1_KEY_";
    private final String CAPPING_RULE_2_KEY = "CAPPING_RULE_2_KEY_";
    private final String CAPPING_RULE_3_KEY = "CAPPING_RULE_3_KEY_";

    /**
     * commit writes synchronously and its boolean result is not read. In this class it is called
     * from the worker thread, not the main thread.
     */
    private void updateCappingPreferenceFor(String key, int value) {
        SharedPreferences settings = mContext.getSharedPreferences(FEATURED_ALERT_CAPPING_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private int getCappingPreferenceFor(String key) {
        SharedPreferences settings = mContext.getSharedPreferences(FEATURED_ALERT_CAPPING_PREF, Context.MODE_PRIVATE);
        // A missing key reads as 0, so a campaign or day not seen before starts with no alerts
        // counted.
        return settings.getInt(key, 0);
    }

    private int getNumberOfTimesFeaturedAlertShown(SCampaign campaign) {

        // For campaign id 42 the key is CAPPING_RULE_1_KEY_42. It contains no date, so this count
        // never resets.
        String key = CAPPING_RULE_1_KEY + campaign.getId();
        return getCappingPreferenceFor(key);
    }

    /**
     * Reads, adds one and writes back. A first alert stores 1.
     */
    private void incrementNumberOfTimesFeaturedAlertShown(SCampaign campaign) {
        String key = CAPPING_RULE_1_KEY + campaign.getId();
        int value = getCappingPreferenceFor(key);
        value++;
        updateCappingPreferenceFor(key, value);
    }

    private int getNumberOfTimesFeaturedAlertShownToday(SCampaign campaign) {

        // The key is the prefix, then the device date in yyyy-MM-dd form, then the campaign id
        // with no separator. The date is read on every call, so a new day gives a fresh key that
        // reads 0.
        String dateStr = Utility.getDateAsString(new Date(), "yyyy-MM-dd");
        String key = CAPPING_RULE_2_KEY + dateStr + campaign.getId();
        return getCappingPreferenceFor(key);
    }

    /**
     * Builds the same dated key as the getter above, so it must use the same date format for the
     * two to agree.
     */
    private void incrementNumberOfTimesFeaturedAlertShownToday(SCampaign campaign) {
        String dateStr = Utility.getDateAsString(new Date(), "yyyy-MM-dd");
        String key = CAPPING_RULE_2_KEY + dateStr + campaign.getId();
        int value = getCappingPreferenceFor(key);
        value++;
        updateCappingPreferenceFor(key, value);
    }

    private int getNumberOfTimesFeaturedAlertShownToday() {

        String dateStr = Utility.getDateAsString(new Date(), "yyyy-MM-dd");
        // Uses the same date scheme without a campaign id, so one counter per day is shared by all
        // campaigns.
        String key = CAPPING_RULE_3_KEY + dateStr;
        return getCappingPreferenceFor(key);
    }

    /**
     * Raises the shared daily counter that rule 3 reads.
     */
    private void incrementNumberOfTimesFeaturedAlertShownToday() {
        String dateStr = Utility.getDateAsString(new Date(), "yyyy-MM-dd");
        String key = CAPPING_RULE_3_KEY + dateStr;
        int value = getCappingPreferenceFor(key);
        value++;
        updateCappingPreferenceFor(key, value);
    }
}
