/*
 * Posts a status-bar notification that opens the app's launch activity when tapped. The
 * notification id comes from the current time, kept within the int range, and is used both as the
 * pending intent's request code and as the id passed to notify. When extras are given, chosen
 * string values from them are copied onto the launch intent. The class has a private constructor,
 * so it is used only through its static method.
 */
package com.mimelor.device;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.mimelor.internal.Utility;

import java.util.Date;

public class DeviceUtility
{
  private DeviceUtility()
  {
  }
  
  public static void showNotification(final Context context, final String title, final String msg, final Bundle extras, final boolean isSoundOn, final boolean isVibrateOn)
  {      
    // 2,147,483,647 is maximum value of integer, as int is used as notification id
    Date date = new Date();
    long inMillis = date.getTime();
    // Only the remainder of the millis after dividing by Integer.MAX_VALUE is kept; for example
    // 5,000,000,000 gives c = 2 and 5,000,000,000 - 4,294,967,294 = 705,032,706.
    if(inMillis >= Integer.MAX_VALUE)
    {
      // Both operands are long, so the division already truncates and floor does not change the
      // result.
      int c = (int)Math.floor(inMillis / Integer.MAX_VALUE);
      inMillis -= (c * (long)Integer.MAX_VALUE);
    }
    final int nid = (int)inMillis;
    
    final int iconResourceId = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
    
    final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    String _title = (title == null)?Utility.getAppName(context):title;
    if(extras != null)
    {
      String type = extras.getString("type");
      String message = extras.getString("message");
      String id = extras.getString("id");
      
      // The incoming "message" key is stored under "msg" on the launch intent, while "type" and
      // "id" keep their names.
      if(type != null)
        notificationIntent.putExtra("type", type);
      if(message != null)
        notificationIntent.putExtra("msg", message);
      if(id != null)
        notificationIntent.putExtra("id", id);
      // The notification id travels with the intent only when extras were supplied.
      notificationIntent.putExtra("nid", nid);
    }
    // With SINGLE_TOP and CLEAR_TOP, a running instance of the launch activity is brought to the
    // front and gets the intent, and no new copy is stacked.
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

    int pendingIntentFlag = 0;
    // Using nid as the request code stops pending intents of separate notifications from matching
    // each other, so with flag 0 their extras stay distinct.
    PendingIntent contentIntent = PendingIntent.getActivity(context, nid, notificationIntent, pendingIntentFlag);
    
    // support-v4 library compatable way to show notification
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    builder.setContentIntent(contentIntent)
    .setSmallIcon(iconResourceId)
    .setTicker(msg)
    .setWhen(System.currentTimeMillis())
    .setAutoCancel(true)
    .setContentTitle(_title)
    .setContentText(msg);
    Notification notification = builder.build();
    
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    
    if(isSoundOn)
      notification.defaults |= Notification.DEFAULT_SOUND;
    if(isVibrateOn)
      notification.defaults |= Notification.DEFAULT_VIBRATE;
      
    nm.notify(nid, notification);
  }
}
