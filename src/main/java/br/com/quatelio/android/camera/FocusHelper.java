/*
 * Static focus helpers for the legacy android.hardware.Camera API. Every mode setter goes through
 * setFocusMode, which applies a mode only when the camera lists it as supported. The API-gated
 * setters return false without touching the camera on older SDKs. Other helpers read the current
 * mode, decide whether an autofocus call suits that mode, cancel autofocus on one device model,
 * and report autofocus hardware through the package manager.
 */
package br.com.quatelio.android.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;

import java.util.List;

/**
 * Helper para operações de foco da câmera.
 *
 */
@Deprecated
class FocusHelper {
    /**
     * Return values of hasAutofocus; the code shown here never returns AUTOFOCUS_UNKNOWN.
     */
    public static final int AUTOFOCUS_YES = 1;
    public static final int AUTOFOCUS_NO = 0;
    /**
     * @deprecated Recommended system feature.
     */
    @Deprecated
    public static final int AUTOFOCUS_UNKNOWN = -1;

    /**
     * Reads the parameters and writes focusValue back only when it appears in
     * getSupportedFocusModes, returning true. An unsupported mode leaves the camera unchanged and
     * returns false.
     */
    public static boolean setFocusMode(Camera camera, String focusValue) {
        if (camera == null) throw new NullPointerException("Null camera.");
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        boolean focusTrue = false;
        if (focusModes.contains(focusValue)) {
            parameters.setFocusMode(focusValue);
            camera.setParameters(parameters);
            focusTrue = true;
        }
        return focusTrue;
    }

    @Deprecated
    public static String getMode(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        return parameters.getFocusMode();
    }

    public static boolean setMacro(Camera camera) {
        String model = Build.MODEL;
        // On the one excluded model this returns false at once, and short-circuit evaluation means
        // setFocusMode is never called.
        return !(model.equals("MZ604")) && setFocusMode(camera, Camera.Parameters.FOCUS_MODE_MACRO);
    }

    public static boolean setAuto(Camera camera) {
        return setFocusMode(camera, Camera.Parameters.FOCUS_MODE_AUTO);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean setContinuous(Camera camera) {
        // @TargetApi only silences lint; this runtime check is what makes the method return false
        // on SDKs older than GINGERBREAD.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return setFocusMode(camera, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean setContinuousPicture(Camera camera) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return setFocusMode(camera, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public static boolean setEDOF(Camera camera) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            return setFocusMode(camera, Camera.Parameters.FOCUS_MODE_EDOF);
        } else {
            return false;
        }
    }

    public static boolean setFixed(Camera camera) {
        return setFocusMode(camera, Camera.Parameters.FOCUS_MODE_FIXED);
    }

    public static boolean setInfinity(Camera camera) {
        return setFocusMode(camera, Camera.Parameters.FOCUS_MODE_INFINITY);
    }

    /**
     * Because && binds tighter than ||, the ICE_CREAM_SANDWICH check applies only to the two
     * continuous modes. A null mode, AUTO or MACRO is allowed on any SDK.
     */
    public static boolean allowAutoFocusMethod(Camera camera) {
        String currentFocusMode = camera.getParameters().getFocusMode();
        return (currentFocusMode == null)
                || currentFocusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)
                || currentFocusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) &&
                (currentFocusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
                        || currentFocusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE));
    }

    @Deprecated
    public static boolean cancelAutoFocus(Camera camera) {
        camera.cancelAutoFocus();
        return true;
    }

    /**
     * CameraManager.autoFocus calls this before camera.autoFocus. Only the single model string
     * checked here gets a real cancelAutoFocus; every other model returns true with no camera
     * call.
     */
    public static boolean cancelAutoFocusIfNeeded(Camera camera) {
        String model = Build.MODEL;
        if (model.equals("E10a")) {
            return cancelAutoFocus(camera);
        }
        return true;
    }

    /**
     * Uses the system feature
     *
     * @param context
     * @return
     */
    public static int hasAutofocus(Context context) {
        // Relies only on FEATURE_CAMERA_AUTOFOCUS, so the result is AUTOFOCUS_YES or AUTOFOCUS_NO
        // and no open camera is needed.
        return (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS))
                ? AUTOFOCUS_YES : AUTOFOCUS_NO;
    }
}
