package com.quaroro.acisionsdk.messaging.impl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * Hands each incoming GCM broadcast to MessagingGcmService under a wake lock, so the device cannot
 * sleep before the service starts.
 */
public class MessagingGcmReceiver extends WakefulBroadcastReceiver {
	private static final String TAG = "ASDK-MessagingGcmRx";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive " + intent.getAction() + ":" + intent.getDataString());

		// Explicitly specify that MessagingGcmService will handle the intent.
		ComponentName comp = new ComponentName(context.getPackageName(), MessagingGcmService.class.getName());

		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
	}
}
