/*
 * Schedules and handles AlarmManager broadcasts for two jobs: coupon expiry reminders and a
 * repeating restart of location monitoring. Both scheduling paths target this receiver with an
 * ALARM_TYPE_KEY extra, and onReceive dispatches on that value. A coupon reminder is set two days
 * before its campaign's expiration, using the coupon id as the PendingIntent request code so each
 * coupon has one alarm that can be replaced or cancelled. When it fires, handleCouponExpiry
 * re-checks sign-in, preference, coupon status and timing before notifying. The location check
 * repeats every 30 minutes under a fixed request code and calls SClientManager.startMonitoring.
 */
package com.mimelor.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.mimelor.SClientManager;
import com.mimelor.device.DeviceUtility;
import com.mimelor.internal.Utility;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SUser;

import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {
	
	static final String ALARM_TYPE_COUPON_EXPIRY = "ALARM_TYPE_COUPON_EXPIRY";
	static final String ALARM_TYPE_KEY = "ALARM_TYPE_KEY";
	static final String COUPON_ID_KEY = "COUPON_ID";
	/**
	 * 24 * 60 * 60 * 1000.
	 */
	static final long MILI_SEC_IN_A_DAY = 86400000; 
	// Negative, so no coupon id, the request code of a coupon expiry alarm, equals it.
	static final int REPEATING_ALARM_LOCATION_CHECK_ALARAM_ID = -10;
	static final long REPEATING_ALARM_LOCATION_CHECK_TIMEINTERVAL = 30*60*1000; //30 minutes
	static final String ALARM_TYPE_REPEATING_ALARM_LOCATION_CHECK = "ALARM_TYPE_REPEATING_ALARM_LOCATION_CHECK";
	
	final static String TAG = "AlarmReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Alarm onReceive");
        try {

        	// Intents without this extra, or with an unknown value, are ignored; exceptions from
        	// either handler are swallowed here.
        	String alarmType = intent.getStringExtra(ALARM_TYPE_KEY);
        	if (alarmType != null && alarmType.equals(ALARM_TYPE_COUPON_EXPIRY)) {        		
        		handleCouponExpiry(context, intent);        		
        	} else if (alarmType != null && alarmType.equals(ALARM_TYPE_REPEATING_ALARM_LOCATION_CHECK)) {
        		Log.d(TAG, "repeating alaram receiver");        		
            	SClientManager.getInstance().startMonitoring(context);            	
        	}
           
        } catch (Exception e) {
        }
    }
    
    void handleCouponExpiry(Context context, Intent intent) {
    	try {
    		// State may have changed since the alarm was set, so each check below ends silently
    		// rather than notifying.
    		if (!SClientManager.getInstance().isSignedIn(context) || !SClientManager.getInstance().isPreferenceEnable(context, SUser.Preference.COUPON_EXPIRY)) {
    			return;
    		} 
    		
    		// -1 marks a missing id; an extra whose value is -1 is treated the same way.
    		int couponId = -1;
        	if (intent.hasExtra(COUPON_ID_KEY)) {
        		couponId = intent.getIntExtra(COUPON_ID_KEY, -1);
			}
        	
        	if (couponId == -1) {
        		return;
    		}
        	
        	SCoupon coupon = SClientManager.getInstance().getCouponById(context, couponId);        	
        	if (coupon == null) {
        		return;
        	}
        	
        	// Only coupons still NEW get a reminder.
        	SCoupon.CouponStatus couponStatus = coupon.getStatus();
        	if (couponStatus != SCoupon.CouponStatus.NEW) {
        		return;
        	}
        			
        	SCampaign campaign = SClientManager.getInstance().getCampaignById(context, coupon.getCampaignId());
        	if (campaign == null) {
        		return;
        	} 
        	
        	// Example: an alarm set two days before expiry fires with remainingTime about
        	// 172800000 ms, inside the open range (0, 259200000), so it notifies; an alarm
        	// delivered after expiry gives remainingTime <= 0 and is dropped.
        	long curTime = (new Date()).getTime();
        	long couponEndTime = campaign.getCouponExpirationTime().getTime();
        	long remainingTime = couponEndTime - curTime;
        	
        	// only notify for coupons that are not yet expired and expire within three days
        	if (remainingTime <=0  || remainingTime >= 3*MILI_SEC_IN_A_DAY) {
        		return;
        	} 
        	
        	SMerchant merchant = SClientManager.getInstance().getMerchantById(context, campaign.getMerchantId());
        	if (merchant == null) {
        		return;
        	} 
        	
        	String msg = campaign.getName() + " from " + merchant.getName() + " will expire in 2 days. Visit the store to redeem.";
        	
        	// The alarm's extras, including the id and type strings set at scheduling, are passed
        	// on to the notification.
        	Bundle b = intent.getExtras();        	
        	DeviceUtility.showNotification(context, Utility.getAppName(context), msg, b, false, false);
        	
		} catch (Exception e) {
		}
    }

    /**
     * RTC_WAKEUP takes wall-clock milliseconds and wakes the device; FLAG_UPDATE_CURRENT with the
     * same request code reuses the existing PendingIntent with new extras, so scheduling the same
     * id twice keeps one alarm at the newer time.
     */
    static void createScheduledNotification(Context context, long timeInMillis, Bundle parms, int alaramId) {
    	try {
    	    AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    	    Intent intent = new Intent(context, AlarmReceiver.class);
    	    if(parms != null){
    	        intent.putExtras(parms);
    	    }

    	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), alaramId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	    alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
    	} catch (Exception e) {
    	}
    	
    }
    
    /**
     * The intent carries no extras yet still matches the scheduled one, because PendingIntent
     * matching ignores extras and uses the target component plus request code.
     */
    static void cancelScheduledNotification(Context context, int alaramId) {		    
    	try {
	    	AlarmManager alarmManager = (AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		    Intent intent = new Intent(context, AlarmReceiver.class);
		    PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), alaramId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    alarmManager.cancel(pendingIntent);
		} catch (Exception e) {
		}

	}
    
    public static void scheduleCouponExpiryNotification(Context context, SCoupon coupon) {
		try {
    	SCampaign campaign = SClientManager.getInstance().getCampaignById(context, coupon.getCampaignId());
    	
    	long curTime = (new Date()).getTime();
    	// Example: an expiration ten days away gives an alarm eight days away; an expiration one
    	// day away puts notificationTime in the past, so nothing is scheduled.
    	long notificationTime = campaign.getCouponExpirationTime().getTime() - 2*MILI_SEC_IN_A_DAY;
    	
    	if (notificationTime > curTime) {
    		Bundle b = new Bundle();
    		
            // The coupon id is both the int extra read back by handleCouponExpiry and the request
            // code, so cancelling by the same id finds this alarm.
            b.putInt(COUPON_ID_KEY, coupon.getId());
            b.putString( "id", "" + coupon.getId());
            b.putString("type","coupon");
            b.putString(ALARM_TYPE_KEY, ALARM_TYPE_COUPON_EXPIRY);
            createScheduledNotification(context, notificationTime, b, coupon.getId());
		}
    	
		} catch (Exception e) {
		}
	}

 
    public static void cancelScheduledCouponExpiryNotification(Context context, SCoupon coupon) {		    
    	try {
    		cancelScheduledNotification(context, coupon.getId());
		} catch (Exception e) {
		}
	}
    
    public static void scheduleCouponExpiryNotification(Context context, Integer couponId) {
		try {
		SCoupon coupon = SClientManager.getInstance().getCouponById(context, couponId);
		scheduleCouponExpiryNotification(context, coupon);
		} catch (Exception e) {
		}
	}
    
    public static void cancelScheduledCouponExpiryNotification(Context context, Integer couponId) {
    	try {
    		SCoupon coupon = SClientManager.getInstance().getCouponById(context, couponId);
        	cancelScheduledCouponExpiryNotification(context, coupon);         
		} catch (Exception e) {
		}
	}


    static void scheduledRepeatingAlarm(Context context, long repeatTimeInMillis, Bundle parms, int alaramId) {
    	try {
    		// The first firing comes one interval from now, not immediately, then repeats every
    		// interval; a later call with the same request code replaces this schedule.
    		long timeInMillis = (new Date()).getTime() + repeatTimeInMillis;
    	    AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    	    Intent intent = new Intent(context, AlarmReceiver.class);
    	    if(parms != null){
    	        intent.putExtras(parms);
    	    }

    	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), alaramId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, timeInMillis, repeatTimeInMillis, pendingIntent);
    	} catch (Exception e) {
    	}
    	
    }
    
    /**
     * With the 1800000 ms interval the first check runs 30 minutes after scheduling, and the fixed
     * request code keeps repeated calls to a single repeating alarm.
     */
    public static void scheduleRepeatingAlaramForLocationServiceRestart(Context context) {
    	try {
    		Bundle b = new Bundle();    		
            b.putString(ALARM_TYPE_KEY, ALARM_TYPE_REPEATING_ALARM_LOCATION_CHECK);
            scheduledRepeatingAlarm(context, REPEATING_ALARM_LOCATION_CHECK_TIMEINTERVAL, b, REPEATING_ALARM_LOCATION_CHECK_ALARAM_ID);
		} catch (Exception e) {
		}
    }

}
