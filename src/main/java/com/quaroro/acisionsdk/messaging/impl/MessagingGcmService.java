/*
 * Processes intents that MessagingGcmReceiver hands over, on the IntentService worker thread. It
 * asks GoogleCloudMessaging for the message type, logs send errors and server-side deletions, and
 * rebroadcasts the extras of regular messages inside the process as a "GCM_MESSAGE_RECEIVED"
 * intent. It then calls completeWakefulIntent to release the wake lock that the receiver took when
 * it started this service.
 */
package com.quaroro.acisionsdk.messaging.impl;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class MessagingGcmService extends IntentService {
	private static final String TAG = "ASDK-MessagingGcmSvc";
	NotificationCompat.Builder builder;
	public static final int NOTIFICATION_ID = 1;

	public MessagingGcmService ( ) {
		// The name is given to the single worker thread that runs onHandleIntent, one queued
		// intent at a time.
		super ( "MessagingGcmService" );
	}

	@Override
	protected void onHandleIntent ( Intent intent ) {
		Log.i ( TAG, "onHandleIntent " + intent.getAction ( ) + ":" + intent.getDataString ( ) );
		Bundle extras = intent.getExtras ( );
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance ( this );
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType ( intent );

		Log.i ( TAG, "messageType = " + messageType );
		// When the extras are empty, classification and forwarding are skipped, but the wake lock
		// is still released below.
		if ( !extras.isEmpty ( ) ) { // has effect of unparsing the extras

			if ( GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals ( messageType ) ) {
				logMessage ( "Send error: " + extras.toString ( ) );
			} else if ( GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals ( messageType ) ) {
				logMessage ( "Deleted messages on server: " + extras.toString ( ) );
				// If it's a regular GCM message, do some work.
			} else if ( GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals ( messageType ) ) {
				logMessage ( "Received: " + extras.toString ( ) );

				// Send to messaging
				Intent msg = new Intent ( "GCM_MESSAGE_RECEIVED" );
				// All received extras are copied as they are, so listeners read the same keys that
				// GCM delivered.
				msg.putExtras ( extras );
				// LocalBroadcastManager delivers only to receivers registered with it in this
				// process, not to other apps.
				LocalBroadcastManager.getInstance ( this ).sendBroadcast ( msg );
			}
		}

		// Pairs with startWakefulService in the receiver; it must run after the work is done so
		// the device stays awake until then.
		MessagingGcmReceiver.completeWakefulIntent ( intent );

	}

	private void logMessage ( String msg ) {
		Log.i ( TAG, "Received message " + msg );
	}


}
