// Stand-in for Google Play services' ActivityRecognition (a host on the device): the request for
// updates is accepted; the device here has no motion sensors, so no activity is ever detected and
// the PendingIntent is never fired.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class ActivityRecognition {

    public static final Api API = new Api();

    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi() {
        @Override
        public PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }
    };

    private ActivityRecognition() {
    }
}
