// Stand-in for the GCM helper library's GCMRegistrar (the push service can't be had here): it makes
// a registration id on this machine and hands it to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	public static void register(Context context, String... senderIds) {
		String id = senderIds[0] + ":" + UUID.randomUUID();
		context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().putString("regId", id).commit();
		context.startService(GCMBroadcastReceiver.serviceIntent(context, ACTION_REGISTRATION).putExtra("registration_id", id));
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).getString("regId", "");
	}
}
