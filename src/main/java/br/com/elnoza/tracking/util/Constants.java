/*
 * Collects the app's shared keys, the activity-detection interval and two lookups that turn a Play
 * Services activity type code into something the app uses. One lookup gives a localized label from
 * resources, the other gives the app's own recognition enum. A third helper turns a project enum
 * into a status endpoint name.
 */
package br.com.elnoza.tracking.util;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.location.DetectedActivity;

import br.com.elnoza.tracking.R;
import br.com.elnoza.tracking.model.ProjectEnum;
import br.com.elnoza.tracking.model.Recognition;

public class Constants {

    public static final String BROADCAST_ACTION = "br.com.elnoza.tracking.BROADCAST_ACTION";
    public static final String ACTIVITY_EXTRA = "br.com.elnoza.tracking.ACTIVITY_EXTRA";
    public static final String SHARED_PREFERENCES_NAME = "br.com.elnoza.tracking.SHARED_PREFERENCES";
    public static final String ACTIVITY_UPDATES_REQUESTED_KEY = "br.com.elnoza.tracking.ACTIVITY_UPDATES_REQUESTED";
    public static final String PACKAGE_NAME = "br.com.elnoza.tracking";

    /**
     * The desired time between activity detections. Larger values will result in fewer activity
     * detections while improving battery life. A value of 0 will result in activity detections
     * at the fastest possible rate.
     */
    public static final long DETECTION_INTERVAL_IN_MILLISECONDS = 10000L;

    /**
     * Lists eight detection types. getActivityEnum turns seven of them into a non-null value;
     * UNKNOWN falls through to its default and gives null.
     */
    protected static final int[] MONITORED_ACTIVITIES = {
            DetectedActivity.STILL,
            DetectedActivity.ON_FOOT,
            DetectedActivity.WALKING,
            DetectedActivity.RUNNING,
            DetectedActivity.ON_BICYCLE,
            DetectedActivity.IN_VEHICLE,
            DetectedActivity.TILTING,
            DetectedActivity.UNKNOWN
    };

    /**
     * Each known type has its own string resource. Any code outside the switch reaches the default
     * branch, which passes the raw integer as the format argument, so an unrecognised code such as
     * 42 still yields a label containing that number.
     */
    public static String getActivityString(Context context, int detectedActivityType) {
        Resources resources = context.getResources();
        switch(detectedActivityType) {
            case DetectedActivity.ON_BICYCLE:
                return resources.getString(R.string.on_bicycle);
            case DetectedActivity.ON_FOOT:
                return resources.getString(R.string.on_foot);
            case DetectedActivity.RUNNING:
                return resources.getString(R.string.running);
            case DetectedActivity.IN_VEHICLE:
                return resources.getString(R.string.in_vehicle);
            case DetectedActivity.STILL:
                return resources.getString(R.string.still);
            case DetectedActivity.TILTING:
                return resources.getString(R.string.tilting);
            case DetectedActivity.WALKING:
                return resources.getString(R.string.walking);
            case DetectedActivity.UNKNOWN:
                return resources.getString(R.string.unknown);
            default:
                return resources.getString(R.string.unidentifiable_activity, detectedActivityType);
        }
    }

    public static final String URL = "https://ws.bank.example/wsRemarketingDigital/";
    public static final String STATUS_URL = "https://status.bank.example/wsRemarketingDigital/";

    /**
     * Compares with ==, so a null argument gives no exception. CLASSIC, EXCLUSIVE and PRIME each
     * map to a fixed endpoint name, and anything else, null included, yields an empty string.
     */
    public static String getStatusEndpoint(ProjectEnum projectEnum){
        if(projectEnum == ProjectEnum.CLASSIC) return "Classic";
        else if(projectEnum == ProjectEnum.EXCLUSIVE) return "Exclusive";
        else if(projectEnum == ProjectEnum.PRIME) return "Prime";
        return "";
    }

    public final static String SO = "ANDROID";

    /**
     * Collapses detection types into coarser categories. STILL and TILTING both become STOPPED,
     * and ON_FOOT and WALKING both become WALKING. UNKNOWN and any unlisted code return null, so
     * callers must check the result before using it.
     */
    public static Recognition.RecognitionEnum getActivityEnum(int detectedActivityType) {
        switch (detectedActivityType) {
            case DetectedActivity.ON_BICYCLE:
                return Recognition.RecognitionEnum.CYCLING;
            case DetectedActivity.ON_FOOT:
                return Recognition.RecognitionEnum.WALKING;
            case DetectedActivity.RUNNING:
                return Recognition.RecognitionEnum.RUNNING;
            case DetectedActivity.IN_VEHICLE:
                return Recognition.RecognitionEnum.DRIVING;
            case DetectedActivity.STILL:
                return Recognition.RecognitionEnum.STOPPED;
            case DetectedActivity.TILTING:
                return Recognition.RecognitionEnum.STOPPED;
            case DetectedActivity.WALKING:
                return Recognition.RecognitionEnum.WALKING;
            default:
                return null;
        }
    }


}
