/*
 * Runs Google Play Services activity recognition and keeps the latest detected activity in shared
 * preferences. The constructor builds the GoogleApiClient, connects it and registers a local
 * broadcast receiver. Once connected, onConnected requests periodic updates delivered through a
 * PendingIntent to DetectedActivitiesIntentService, and the receiver stores the first reported
 * activity's value for later reports. Each successful update request changes a boolean flag in the
 * same preferences file, and onStop disconnects the client.
 */
package br.com.elnoza.tracking.controller;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import br.com.elnoza.tracking.model.Recognition;
import br.com.elnoza.tracking.service.DetectedActivitiesIntentService;
import br.com.elnoza.tracking.util.Constants;
import br.com.elnoza.tracking.util.SharedPreferencesUtil;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;

public class RecognitionController
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<Status> {

    protected GoogleApiClient mGoogleApiClient;
    protected ActivityDetectionBroadcastReceiver mBroadcastReceiver;
    private Context mContext;

    private Recognition.RecognitionEnum recognition;

    public RecognitionController(Context context) {
        mContext = context;
        mBroadcastReceiver = new ActivityDetectionBroadcastReceiver();
        // Kick off the process of building a GoogleApiClient and requesting the ActivityRecognition
        // API.
        buildGoogleApiClient();
        // connect must follow buildGoogleApiClient because the client is null until it runs; the
        // receiver is registered right away so it catches broadcasts as soon as updates start.
        onStart();
        onResume();
    }

    /**
     * Builds a GoogleApiClient. Uses the addApi() method to request the ActivityRecognition API.
     */
    protected synchronized void buildGoogleApiClient() {

        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(ActivityRecognition.API)
                .build();
    }

    public void requestActivityUpdatesButtonHandler() {
        // Normally reached from onConnected, so the client is connected; a call made earlier only
        // logs and requests nothing.
        if (!mGoogleApiClient.isConnected()) {
            Log.e("ENDOMARKETING", "NOT CONNECTED");
            return;
        }
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                mGoogleApiClient,
                Constants.DETECTION_INTERVAL_IN_MILLISECONDS,
                getActivityDetectionPendingIntent()
        ).setResultCallback(this);
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every call, with
     * its extras updated, so repeated calls reuse one PendingIntent.
     */
    private PendingIntent getActivityDetectionPendingIntent() {
        Intent intent = new Intent(mContext, DetectedActivitiesIntentService.class);

        return PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected void onStart() {
        mGoogleApiClient.connect();
    }

    public void onStop() {
        mGoogleApiClient.disconnect();
    }

    protected void onResume() {
        LocalBroadcastManager.getInstance(mContext).registerReceiver(
                mBroadcastReceiver, new IntentFilter(Constants.BROADCAST_ACTION));
    }

    /**
     * Counterpart of onResume; the receiver keeps receiving broadcasts until this runs.
     */
    protected void onPause() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i("ENDOMARKETING", "Connected to GoogleApiClient");
        requestActivityUpdatesButtonHandler();
    }
    @Override
    public void onConnectionSuspended(int i) {
        Log.i("ENDOMARKETING", "Connection suspended");
        // Reconnects right away after a suspension, and onConnected then requests updates again.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // The failure is only logged; nothing retries or resolves it, so recognition stays off
        // until connect is called again.
        Log.i("ENDOMARKETING", "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }

    @Override
    public void onResult(@NonNull Status status) {
        if (status.isSuccess()) {
            setUpdatesRequestedState(!getUpdatesRequestedState());
        } else {
            Log.e("ENDOMARKETING", "Error adding or removing activity detection: " + status.getStatusMessage());
        }
    }

    private SharedPreferences getSharedPreferencesInstance() {
        return mContext.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns false when the key has never been written.
     */
    private boolean getUpdatesRequestedState() {
        return getSharedPreferencesInstance()
                .getBoolean(Constants.ACTIVITY_UPDATES_REQUESTED_KEY, false);
    }

    private void setUpdatesRequestedState(boolean requestingUpdates) {
        // commit writes to disk synchronously and returns only when the write is done.
        getSharedPreferencesInstance()
                .edit()
                .putBoolean(Constants.ACTIVITY_UPDATES_REQUESTED_KEY, requestingUpdates)
                .commit();
    }

    /**
     * A non-static inner class, so it can write the outer recognition field and use the outer
     * context.
     */
    public class ActivityDetectionBroadcastReceiver extends BroadcastReceiver {
        protected static final String TAG = "activity-detection-response-receiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects the broadcast to carry a non-empty list under ACTIVITY_EXTRA; only the first
            // entry is used.
            ArrayList<DetectedActivity> updatedActivities =
                    intent.getParcelableArrayListExtra(Constants.ACTIVITY_EXTRA);
            recognition = Constants.getActivityEnum(updatedActivities.get(0).getType());
            // Stores 0 when the type has no matching enum, so readers always find a value.
            SharedPreferencesUtil.saveLastRecognition(mContext, recognition != null ? recognition.value : 0);
            Log.i("ENDOMARKETING", "onReceive : "+ Constants.getActivityString(mContext, updatedActivities.get(0).getType()));
        }

    }
}
