// Stand-in for the GCM helper library's GCMBroadcastReceiver: hands each push intent to <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	static Intent serviceIntent(Context context, String action) {
		return new Intent(action).setClassName(context, context.getPackageName() + ".GCMIntentService");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(serviceIntent(context, intent.getAction()).putExtras(intent));
	}
}
