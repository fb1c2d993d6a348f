package br.com.elnoza.tracking.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import br.com.elnoza.tracking.util.Constants;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;

/**
 * Recebe do reconhecimento de atividade os resultados pedidos por RecognitionController e os
 * repassa, da mais provável à menos, num broadcast local (BROADCAST_ACTION, extra ACTIVITY_EXTRA).
 */
public class DetectedActivitiesIntentService extends IntentService {

    public DetectedActivitiesIntentService() {
        super(DetectedActivitiesIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        if (result == null) {
            return;
        }
        Intent localIntent = new Intent(Constants.BROADCAST_ACTION);
        localIntent.putParcelableArrayListExtra(Constants.ACTIVITY_EXTRA,
                new ArrayList<DetectedActivity>(result.getProbableActivities()));
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
