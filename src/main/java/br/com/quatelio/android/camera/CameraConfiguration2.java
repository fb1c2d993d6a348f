/*
 * Static helpers over the camera2 API. They find a camera id by the direction its lens faces, pick
 * an output size from a camera's stream configuration map by aspect ratio and height, and read a
 * camera's sensor orientation and facing. The CameraManager overload of chooseOptimalSize reads
 * the map, builds the target ratio from the requested width and height, and hands off to the array
 * overload, which does the matching. The sensor orientation is then combined with the default
 * display rotation from DisplayUtil in shouldSwapDimensions.
 */
package br.com.quatelio.android.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Log;
import android.util.Size;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraConfiguration2 {
    /**
     * Largest allowed absolute gap between a size's width/height ratio and the target ratio.
     * Against 16:9 (1.778), a 16:10 size (1.6, gap 0.178) passes, while a 4:3 size (1.333, gap
     * 0.444) is rejected.
     */
    private static final double ASPECT_TOLERANCE = 0.18;

    private CameraConfiguration2() {
    }

    public static String getBackCameraId(android.hardware.camera2.CameraManager cameraManager) throws CameraAccessException {
        return getCameraIdFromLensFacing(cameraManager, CameraCharacteristics.LENS_FACING_BACK);
    }

    public static String getFrontCameraId(android.hardware.camera2.CameraManager cameraManager) throws CameraAccessException {
        return getCameraIdFromLensFacing(cameraManager, CameraCharacteristics.LENS_FACING_FRONT);
    }

    /**
     * Walks the ids in the order getCameraIdList gives them and returns the first one whose
     * LENS_FACING equals lensFacing, or null when no camera matches. With two back-facing cameras,
     * only the first one listed is returned.
     */
    public static String getCameraIdFromLensFacing(android.hardware.camera2.CameraManager cameraManager, int lensFacing) throws CameraAccessException {
        String[] cameraIds = cameraManager.getCameraIdList();
        for (String id : cameraIds) {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing == lensFacing){
                return id;
            }
        }
        return null;
    }

    public static Size chooseOptimalSize(
            android.hardware.camera2.CameraManager cameraManager,
            String cameraId,
            Class<SurfaceTexture> klass,
            int width,
            int height) throws CameraAccessException {
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // The requested width and height also serve as the aspect-ratio target passed to the array
        // overload.
        Size aspectRatio = new Size(width, height);
        return chooseOptimalSize(map.getOutputSizes(klass), width, height, aspectRatio);
    }

    /**
     * Among the sizes within ASPECT_TOLERANCE of aspectRatio's ratio, picks the one whose height
     * is nearest to height. If no size is within tolerance, it picks the nearest height regardless
     * of ratio, and it returns null for a null or empty array. Example: for target 1920x1080 with
     * choices 1440x1080 and 1280x720, 1440x1080 is skipped (ratio 1.333) and 1280x720 is returned
     * with a height gap of 360.
     */
    public static Size chooseOptimalSize(Size[] choices, int width, int height, Size aspectRatio) {
        double w = aspectRatio.getWidth();
        double h = aspectRatio.getHeight();
        double targetRatio = w / h;
        if (choices == null) return null;
        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        // Try to find an size match aspect ratio and size
        int targetHeight = height;
        for (Size size : choices) {
            double ratio = (double) size.getWidth() / size.getHeight();
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            // Strict less-than keeps the earlier size when two sizes are equally close in height.
            if (Math.abs(size.getHeight() - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.getHeight() - targetHeight);
            }
        }
        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Size size : choices) {
                if (Math.abs(size.getHeight() - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.getHeight() - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Returns SENSOR_ORIENTATION in degrees. When shouldFlip is non-null, its first slot receives
     * whether the lens faces front. If getCameraCharacteristics throws CameraAccessException, the
     * error is logged, 0 is returned and shouldFlip is left untouched.
     */
    public static int getCameraOrientation(Context context, String cameraId, boolean[] shouldFlip) {
        int sensorOrientation = 0;
        try {
            android.hardware.camera2.CameraManager manager = (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if(shouldFlip != null) {
                // Test for front camera
                shouldFlip[0] = (facing == CameraCharacteristics.LENS_FACING_FRONT);
            }
        } catch (CameraAccessException e) {
            Log.e("TextureCoordinateUtil", "Camera 2 failed", e);
        }
        return sensorOrientation;
    }

    public static boolean shouldSwapDimensions(Context context, String cameraId) {
        // The display rotation is a Surface.ROTATION_* constant rather than degrees, while the
        // sensor orientation is in degrees; both are passed on unchanged.
        int displayRotation = DisplayUtil.getDefaultDisplayRotation(context);
        int cameraSensorOrientation = getCameraOrientation(context, cameraId, null);
        return shouldSwapDimensions(displayRotation, cameraSensorOrientation);
    }

    /**
     * Delegates to CameraConfiguration.shouldSwapDimensions, so camera2 callers get the same
     * decision as callers of that class.
     */
    public static boolean shouldSwapDimensions(int displayRotation, int cameraSensorOrientation) {
        return CameraConfiguration.shouldSwapDimensions(displayRotation, cameraSensorOrientation);
    }
}
