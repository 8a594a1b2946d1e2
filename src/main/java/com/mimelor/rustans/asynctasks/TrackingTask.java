/*
 * Sends one tracking request for an action on an object from a new background thread, so the
 * caller never waits on the network. trackActionAsync builds a task and runs it in one call; each
 * execute call starts a separate thread. The request is skipped when the network check fails or
 * any of the three values is null, and exceptions are printed, not passed back.
 */
package com.mimelor.rustans.asynctasks;

import android.content.Context;

import com.mimelor.SClientManager;
import com.mimelor.exception.NoInternetConnectionException;
import com.mimelor.utils.Utils;

public class TrackingTask {

    final Context context;
    final SClientManager.TrackActionType actionType;
    final SClientManager.TrackObjectType objectType;
    final Integer objectId;

    public static void trackActionAsync(Context context, SClientManager.TrackActionType actionType,
            SClientManager.TrackObjectType objectType, Integer objectId) {
        TrackingTask trackingTask = new TrackingTask(context, actionType, objectType, objectId);
        trackingTask.execute();
    }

    public TrackingTask(Context context, SClientManager.TrackActionType actionType,
            SClientManager.TrackObjectType objectType, Integer objectId) {
        this.context = context;
        this.actionType = actionType;
        this.objectType = objectType;
        this.objectId = objectId;
    }

    public void execute() {
        // A plain Thread, not an AsyncTask, so nothing is delivered back to the UI thread and
        // there is no result.
        Thread thread = new Thread(new Runnable() {
            public void run() {

                try {
                    if (Utils.isNetworkAvailable(context)) {
                        // objectId is an Integer, so a null id quietly drops the request instead
                        // of failing on unboxing.
                        if (actionType != null && objectType != null && objectId != null) {
                            SClientManager.getInstance().requestTrackActivity(context, actionType, objectType,
                                    objectId);
                        }
                    }
                } catch (NoInternetConnectionException nice) {
                    nice.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start(); // start the thread
    }

}
