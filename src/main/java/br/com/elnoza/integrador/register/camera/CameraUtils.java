/*
 * Checks for the camera feature and opens the camera with id 0. Any open failure becomes a null
 * return that callers must check.
 */
package br.com.elnoza.integrador.register.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.Log;

public class CameraUtils {

    static final String TAG = CameraUtils.class.getName();


    public static boolean deviceHasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public static Camera getCamera() {
        Camera camera = null;
        try {
            // Camera.open throws when the camera is in use or unavailable; that is logged and null
            // is returned.
            camera = Camera.open(0);
        } catch (Exception e) {
            Log.e(TAG, "Cannot getCamera()");
        }
        return camera;
    }

}
