package br.com.quatelio.android.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Utility class for managing the camera.
 */
public class CameraConfiguration {

    private static final String TAG = CameraConfiguration.class.getSimpleName();

    /*
     * Configuration
     */
    private static final double ASPECT_TOLERANCE = 0.18;
    /**
     * Selection modes for chooseSizeByAspectRatio. MODE_CLOSEST picks by nearest height and
     * MODE_LARGEST by area.
     */
    private static final int   MODE_CLOSEST      = 0;
    private static final int   MODE_LARGEST      = 1;

    /**
     * Static helpers only; never instantiated.
     */
    private CameraConfiguration() {

    }

    /**
     * Does the device have a camera?
     *
     * @param context
     * @return
     */
    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Safe method for getting a camera instance.
     *
     * @return {@link Camera} object or null if not available
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        // A failure to open, such as the camera being held elsewhere, is logged and turned into a
        // null return.
        try {
            c = Camera.open();
        } catch (Exception e) {
            Log.e(TAG, "Error opening camera", e);
        }
        return c;
    }

    /**
     * Safe method for getting a camera instance by ID (SDK 9 only)
     *
     * @param cameraId The camera ID to obtain
     * @return {@link Camera} object or null if not available
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static Camera getCameraInstance(int cameraId) {
        // No need to do it log... just recall other method
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            // Below SDK 9 the id is ignored and the default camera is opened.
            return getCameraInstance();
        }

        Camera c = null;
        try {
            c = Camera.open(cameraId);
        } catch (Exception e) {
            Log.e(TAG, "Error opening camera", e);
        }
        return c;
    }

    /**
     * Returns the back camera id
     *
     * @return
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static int getBackCameraId() {
        // No need to do it log... just return back camera
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            // Below SDK 9 there is no camera enumeration, so the back-facing constant itself
            // serves as the id.
            return Camera.CameraInfo.CAMERA_FACING_BACK;
        }

        // Return the ID of the back facing camera
        return getCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * Returns the front camera id
     *
     * @return
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static int getFrontCameraId() {
        // No need to do it log... just return no camera
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            // -1 means no front camera. getCameraId also returns it when nothing matches.
            return -1;
        }

        // Return the ID of the front facing camera
        return getCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static int getCameraId(int facing) {
        int id = -1;

        // No need to do it log... just return first camera ID
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return 0;
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        int cameraCount = Camera.getNumberOfCameras();
        // The loop does not stop at the first match, so the last matching camera id wins.
        for (int cameraId = 0; cameraId < cameraCount; cameraId++) {
            Camera.getCameraInfo(cameraId, cameraInfo);

            if (cameraInfo.facing == facing) {
                // A back camera counts only if it supports FOCUS_MODE_AUTO. If auto focus is
                // missing, the id stays -1 unless another camera matches. One that cannot be
                // opened, as when the caller already holds it, counts without the check.
                if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    Camera tmpCamera = null;
                    try {
                        tmpCamera = Camera.open(cameraId);

                        if (isFocusModeSupported(tmpCamera, Camera.Parameters.FOCUS_MODE_AUTO)) {
                            id = cameraId;
                        }
                    } catch (Exception e) {
                        id = cameraId;
                    } finally {
                        // Release in finally so a probe camera is never left held, even when the
                        // focus check throws.
                        if (tmpCamera != null) {
                            tmpCamera.stopPreview();
                            tmpCamera.release();
                        }
                    }
                } else {
                    // Front cameras are accepted without opening them.
                    id = cameraId;
                }
            }
        }

        return id;
    }

    /**
     * Reads the current preview size. Checks if needs to swap dimensions and inverts width and
     * height if needed.
     *
     * @param context
     * @param camera
     * @param cameraId
     * @param output
     */
    public static void getPreviewSize(Context context, Camera camera, int cameraId, int[] output) {
        // output must hold at least two ints. It receives width then height in display
        // orientation.
        Size previewSize = camera.getParameters().getPreviewSize();

        if (shouldSwapDimensions(context, cameraId)) {
            output[0] = previewSize.height;
            output[1] = previewSize.width;
        } else {
            output[0] = previewSize.width;
            output[1] = previewSize.height;
        }
    }

    /**
     * Checks whether a size and the size returned by the camera are the same considering its
     * orientation.
     *
     * @param camera
     * @param w
     * @param h
     * @return
     */
    public static boolean isPreviewSizeEqual(Context context, Camera camera, int cameraId, int w, int h) {
        boolean shouldSwap = shouldSwapDimensions(context, cameraId);

        // w and h are given in display orientation. They are swapped into sensor orientation
        // before comparing with the camera's preview size.
        int width = shouldSwap ? h : w;
        int height = shouldSwap ? w : h;

        Size size = camera.getParameters().getPreviewSize();
        return (size.width == width && size.height == height);
    }

    /**
     * Returns the sensor orientation given a camera ID.
     *
     * @param cameraId
     * @param shouldFlip Need to flip camera image?
     *
     * @return
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static int getCameraOrientation(int cameraId, boolean[] shouldFlip) {
        int cameraOrientation;
        boolean localShouldFlip;

        // Without CameraInfo the sensor is assumed mounted at 90 degrees and unmirrored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);

            cameraOrientation = info.orientation;
            localShouldFlip = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            cameraOrientation = 90;
            localShouldFlip = false;
        }

        // shouldFlip is an optional out-parameter; null or an empty array is ignored. It is set
        // true for front-facing cameras.
        if (shouldFlip != null && shouldFlip.length > 0) {
            shouldFlip[0] = localShouldFlip;
        }

        return cameraOrientation;
    }

    /**
     * @param context
     * @param cameraId
     *
     * @return
     */
    public static boolean shouldSwapDimensions(Context context, int cameraId) {
        int displayRotation = DisplayUtil.getDefaultDisplayRotation(context);
        int cameraOrientation = getCameraOrientation(cameraId, null);
        return shouldSwapDimensions(displayRotation, cameraOrientation);
    }

    /**
     * @param displayRotation
     * @param cameraOrientation
     *
     * @return
     */
    public static boolean shouldSwapDimensions(int displayRotation, int cameraOrientation) {
        boolean shouldSwap;
        // At display rotation 0 or 180, a sensor at 90 or 270 degrees needs width and height
        // swapped. At 90 or 270, a sensor at 0 or 180 does. Example: rotation 0 with orientation
        // 90 swaps; rotation 90 with orientation 90 does not.
        switch (displayRotation) {
            case Surface.ROTATION_180:
            case Surface.ROTATION_0:
                shouldSwap = (cameraOrientation % 180 == 90);
                break;
            default:
                shouldSwap = (cameraOrientation % 180 == 0);
                break;
        }

        return shouldSwap;
    }

    /**
     * Applies the 'recording hint' property for application for SDK 14+
     *
     * @param camera
     * @param hint
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void setRecordingHint(Camera camera, boolean hint) {
        Parameters p = camera.getParameters();

        // Below SDK 14 the parameters are written back unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            p.setRecordingHint(hint);
        }

        camera.setParameters(p);
    }

    /**
     * Checks whether or not the given focus mode is supported by camera hardware
     *
     * @param camera
     * @param focusMode
     *
     * @return
     */
    public static boolean isFocusModeSupported(Camera camera, String focusMode) {
        List<String> supported = camera.getParameters().getSupportedFocusModes();
        // A null list from the camera is not handled here.
        return supported.contains(focusMode);
    }

    /**
     * Set focus mode to the first found in the order specified, if supported.
     *
     * @param camera
     * @param order
     *
     * @return
     */
    public static String setFocusModeIfSupported(Camera camera, List<String> order) {
        String[] orderArray = order.toArray(new String[order.size()]);
        return setFocusModeIfSupported(camera, orderArray);
    }

    /**
     * Set focus mode to the first found in the order specified, if supported.
     *
     * @param camera
     * @param order
     *
     * @return
     */
    public static String setFocusModeIfSupported(Camera camera, String... order) {
        // Null or empty input returns null without reading or writing camera parameters.
        if (order == null || order.length == 0) {
            return null;
        }

        Camera.Parameters params = camera.getParameters();

        List<String> focusModes = params.getSupportedFocusModes();
        // The first supported mode in the caller's order wins. Parameters are written only on a
        // match, so an unmatched list leaves the camera untouched.
        for (String focusMode : order) {
            if (focusModes.contains(focusMode)) {
                Log.d(TAG, "Focus mode set to " + focusMode);
                params.setFocusMode(focusMode);

                camera.setParameters(params);
                return focusMode;
            } else {
                Log.w(TAG, "Device does not support focus mode " + focusMode);
            }
        }

        return null;
    }

    /**
     * Set the given focus mode, if supported.
     *
     * @param camera
     * @param focusMode
     *
     * @return
     */
    public static boolean setFocusModeIfSupported(Camera camera, String focusMode) {
        String selected = setFocusModeIfSupported(camera, new String[]{focusMode});
        return (selected != null);
    }

    /**
     * Set {@link Camera.Parameters#FOCUS_MODE_AUTO} if supported.
     *
     * @param camera
     *
     * @return
     */
    public static boolean setFocusModeAuto(Camera camera) {
        return setFocusModeIfSupported(camera, Camera.Parameters.FOCUS_MODE_AUTO);
    }

    /**
     * Sets focus mode to {@link Camera.Parameters#FOCUS_MODE_CONTINUOUS_VIDEO} (SDK 9 and above) or {@link
     * Camera.Parameters#FOCUS_MODE_AUTO} if supported.
     *
     * @param camera
     */
    public static void chooseFocusModeForVideo(Camera camera) {
        chooseFocusModeForVideo(camera, false);
    }

    /**
     * Sets focus mode to {@link Camera.Parameters#FOCUS_MODE_CONTINUOUS_VIDEO} (SDK 9 and above) or {@link
     * Camera.Parameters#FOCUS_MODE_AUTO} if supported.
     *
     * @param camera
     * @param aggressive For SDK 14+, to use {@link Camera.Parameters#FOCUS_MODE_CONTINUOUS_PICTURE} instead
     *                   of {@link Camera.Parameters#FOCUS_MODE_CONTINUOUS_VIDEO}
     * @return
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static String chooseFocusModeForVideo(Camera camera, boolean aggressive) {
        Camera.Parameters params = camera.getParameters();

        String focusMode = null;
        List<String> focusModes = params.getSupportedFocusModes();
        // Preference order: continuous picture (only when aggressive, SDK 14+), continuous video
        // (SDK 9+), auto, extended DOF, fixed. If none is supported, nothing is written and null
        // is returned.
        if (aggressive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_EDOF)) {
            focusMode = Camera.Parameters.FOCUS_MODE_EDOF;
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
            focusMode = Camera.Parameters.FOCUS_MODE_FIXED;
        } else {
            Log.w(TAG, "No Focus");
        }

        if (focusMode != null) {
            Log.i(TAG, "Focus mode for video: " + focusMode);
            params.setFocusMode(focusMode);
            camera.setParameters(params);
        } else {
            Log.w(TAG, "No focus mode found!");
        }

        return focusMode;
    }

    /**
     * Check whether device camera is in {@link Camera.Parameters#FOCUS_MODE_AUTO} after programmatically set
     * it.
     *
     * @param camera
     *
     * @return
     */
    public static boolean isFocusModeAuto(Camera camera) {
        return camera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    /**
     * Check whether device camera is in {@link Camera.Parameters#FOCUS_MODE_FIXED} after programmatically set
     * it.
     *
     * @param camera
     *
     * @return
     */
    public static boolean isFocusModeFixed(Camera camera) {
        return camera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_FIXED);
    }

    /**
     * Chooses the smallest supported preview size.
     *
     * @param context
     * @param camera
     *
     * @return
     */
    public static Size chooseSmallestPreviewSize(Context context, Camera camera) {
        return chooseSmallestPreviewSize(context, camera, 0);
    }

    /**
     * Chooses the preview size as the smallest resolution that matches the display aspect ratio
     * based on {@link #ASPECT_TOLERANCE}
     *
     * @param context
     * @param camera
     *
     * @return
     */
    public static Size chooseSmallestPreviewSizeForDisplay(Context context, Camera camera) {
        WindowManager wm = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);

        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();

        // Uses the longer display side over the shorter one, as sensor sizes are landscape.
        // Example: 1280x720 or 720x1280 gives about 1.78.
        double aspectRatio = (double) Math.max(display.getWidth(), display.getHeight())
                / Math.min(display.getWidth(), display.getHeight());
        return chooseSmallestPreviewSize(context, camera, aspectRatio);
    }

    /**
     * Chooses the preview size as the smallest resolution that matches the given aspect ratio
     * based on {@link #ASPECT_TOLERANCE}
     *
     * @param context
     * @param camera
     * @param aspectRatio
     *
     * @return
     */
    public static Size chooseSmallestPreviewSize(Context context, Camera camera, double aspectRatio) {
        Camera.Parameters params = camera.getParameters();

        List<Size> sizes = params.getSupportedPreviewSizes();

        // A ratio of zero or less disables filtering. If no size is within ASPECT_TOLERANCE, all
        // supported sizes are used instead.
        if (aspectRatio > 0) {
            List<Size> filteredSizes = filterSizesByAspectRatio(sizes, aspectRatio,
                    ASPECT_TOLERANCE);
            if (filteredSizes.size() > 0) {
                sizes = filteredSizes;
            }
        }

        // Collections.min throws on an empty list, so the camera must report at least one preview
        // size.
        Size size = Collections.min(sizes, new CompareSizesByArea());

        logSize("Preview size", size);
        params.setPreviewSize(size.width, size.height);
        camera.setParameters(params);

        return size;
    }

    /**
     * Sets the preview size to be compatible with Chameleon based on the display size. It
     * will choose a size matching the aspect ratio with the closest height.
     *
     * @param context
     * @param camera
     *
     * @return
     */
    public static Size chooseOptimalPreviewSize(Context context, Camera camera) {
        // Orientation is taken from the back camera id, whatever camera was passed in.
        return chooseOptimalPreviewSize(context, camera, getBackCameraId());
    }

    /**
     * Sets the preview size to be compatible with Chameleon based on the display size. It
     * will choose a size matching the aspect ratio with the closest height.
     *
     * @param context
     * @param camera
     * @param cameraId
     *
     * @return
     */
    public static Size chooseOptimalPreviewSize(Context context, Camera camera, int cameraId) {
        WindowManager wm = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);

        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();

        return chooseOptimalPreviewSize(context, camera, cameraId, display.getWidth(), display.getHeight());
    }

    /**
     * Sets the preview size to be compatible with Chameleon based on a desired width and height. It
     * will choose a size matching the aspect ratio with the closest height.
     *
     * @param context
     * @param camera
     * @param desiredWidth
     * @param desiredHeight
     *
     * @return
     */
    public static Size chooseOptimalPreviewSize(Context context, Camera camera, int cameraId, int desiredWidth, int desiredHeight) {
        Camera.Parameters params = camera.getParameters();
        List<Size> sizes = params.getSupportedPreviewSizes();

        // Match sizes by aspect ratio and find the closest in height
        Size previewSize = chooseSizeByAspectRatio(context, cameraId, sizes, desiredWidth, desiredHeight, MODE_CLOSEST);

        logSize("Preview Size", previewSize);

        params.setPreviewSize(previewSize.width, previewSize.height);
        camera.setParameters(params);

        return previewSize;
    }

    /**
     * Chooses the smallest preview frame rate above 50FPS or, if there is none, the highest one.
     *
     * @param camera
     */
    public static void chooseOptimalPreviewFrameRate(Camera camera) {
        choosePreviewFrameRate(camera, 50);
    }

    /**
     * Chooses the smallest preview frame rate above 'minFPS'. If there is none, chooses the
     * highest available frame rate.
     * <p>
     * {@link Camera.Parameters#setPreviewFpsRange(int, int)}
     *
     * @param camera
     * @param minFps
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void choosePreviewFrameRate(Camera camera, int minFps) {
        Camera.Parameters p = camera.getParameters();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // Values from getSupportedPreviewFpsRange are scaled by 1000, so 50 FPS becomes 50000.
            int fps = (minFps * 1000);

            List<int[]> list = p.getSupportedPreviewFpsRange();

            // The list must be non-empty. Ranges are compared by their minimum. Among those above
            // the threshold the smallest minimum wins; if none is above, the largest minimum wins.
            // Example: threshold 50000 and minimums 15000, 30000, 60000, 120000 select 60000. With
            // minimums 15000 and 30000 only, 30000 is selected.
            int[] best = list.get(0);
            for (int[] current : list) {
                if (best[0] > fps && current[0] > fps) {
                    if (best[0] < current[0]) {
                        continue;
                    } else {
                        best = current;
                    }
                } else if (current[0] > fps) {
                    best = current;
                } else {
                    if (best[0] > current[0]) {
                        continue;
                    } else {
                        best = current;
                    }
                }
            }

            // The whole chosen range is applied, both its minimum and maximum.
            p.setPreviewFpsRange(best[0], best[1]);
            Log.d(TAG, "FPS Range: " + best[0] + ", " + best[1]);
        } else {
            // Below SDK 9 rates are plain FPS, so there is no scaling. The selection rule matches
            // the range branch.
            int fps = minFps;

            List<Integer> list = p.getSupportedPreviewFrameRates();

            int best = list.get(0);
            for (Integer current : list) {
                if (best > fps && current > fps) {
                    if (best < current) {
                        continue;
                    } else {
                        best = current;
                    }
                } else if (current > fps) {
                    best = current;
                } else {
                    if (best > current) {
                        continue;
                    } else {
                        best = current;
                    }
                }
            }

            p.setPreviewFrameRate(best);
        }

        // Written back on every path, even when nothing was changed.
        camera.setParameters(p);
    }

    /**
     * Sets the NV21 preview format for camera
     *
     * @param camera
     */
    public static void choosePreviewFormatNV21(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        int format = params.getPreviewFormat();
        // setParameters is called only when the format actually differs.
        if (format != ImageFormat.NV21) {
            params.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(params);
        }
    }

    @Deprecated
    public static void choosePreviewFormat(Camera camera) {
        choosePreviewFormatNV21(camera);
    }

    /**
     * Selects the largest possible picture size that camera hardware supports
     *
     * @param context
     * @param camera Camera object has already been acquired
     *
     * @return The selected picture size.
     */
    public static Size chooseLargestPicureSize(Context context, Camera camera) {
        Camera.Parameters params = camera.getParameters();

        List<Size> sizes = params.getSupportedPictureSizes();

        // Search through all the sizes and find the biggest one
        long maxPixels = 0;
        Size maxSize = null;
        for (Size size : sizes) {
            if (size.width * size.height > maxPixels) {
                maxPixels = size.width * size.height;

                maxSize = size;
            }
        }

        // An empty list leaves maxSize null and nothing is written.
        if (maxSize != null) {
            params.setPictureSize(maxSize.width, maxSize.height);
            camera.setParameters(params);
        }

        return maxSize;
    }

    /**
     * Sets the picture size to the smallest one that is at least the given minimal size, or the
     * largest one if none is big enough.
     *
     * @param context
     * @param camera  Camera object has already been acquired
     * @param minW minimal width
     * @param minH minimal height
     *
     * @return the selected picture size
     */
    public static Size chooseOptimalPicureSize(Context context, Camera camera, int minW, int minH) {
        return chooseOptimalPicureSize(context, camera, getBackCameraId(), minW, minH);
    }

    /**
     * Sets the picture size to the smallest one that is at least the given minimal size, or the
     * largest one if none is big enough.
     *
     * @param context
     * @param camera  Camera object has already been acquired
     * @param cameraId camera ID
     * @param minW minimal width
     * @param minH minimal height
     *
     * @return the selected picture size
     */
    public static Size chooseOptimalPicureSize(Context context, Camera camera, int cameraId, int minW, int minH) {
        Camera.Parameters params = camera.getParameters();

        // Select the picture size based on the minimal size
        List<Size> sizes = params.getSupportedPictureSizes();
        // minW and minH are in display orientation and are swapped to sensor orientation inside.
        Size pictureSize = chooseSizeLargerThanSize(context, cameraId, sizes, minW, minH);

        logSize("Picture Size", pictureSize);

        params.setPictureSize(pictureSize.width, pictureSize.height);
        camera.setParameters(params);

        return pictureSize;
    }

    /**
     * Chooses the picture size and a preview size for the display. They are matched by aspect
     * ratio.
     *
     * @param context
     * @param camera Camera object has already been acquired
     */
    public static void chooseOptimalPreviewAndPictureSizeForDisplay(Context context, Camera camera) {
        WindowManager wm = (WindowManager) context.getSystemService(Activity.WINDOW_SERVICE);

        int cameraId = CameraConfiguration.getBackCameraId();

        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();

        chooseOptimalPreviewAndPictureSize(context, camera, cameraId, display.getWidth(), display.getHeight());
    }

    /**
     * Chooses the picture size and a preview size. They are matched by aspect ratio.
     *
     * @param context
     * @param camera Camera object has already been acquired
     * @param width desired width
     * @param height desired height
     */
    public static void chooseOptimalPreviewAndPictureSize(Context context, Camera camera, int width, int height) {
        int cameraId = CameraConfiguration.getBackCameraId();
        chooseOptimalPreviewAndPictureSize(context, camera, cameraId, width, height);
    }

    /**
     * Chooses the picture size and a preview size. They are matched by aspect ratio.
     *
     * @param context
     * @param camera Camera object has already been acquired
     * @param cameraId camera ID
     * @param desiredWidth desired width
     * @param desiredHeight desired height
     */
    public static void chooseOptimalPreviewAndPictureSize(Context context, Camera camera, int cameraId, int desiredWidth, int desiredHeight) {
        Camera.Parameters params = camera.getParameters();

        // Match sizes by aspect ratio and find the biggest one
        List<Size> sizes = params.getSupportedPictureSizes();
        Size pictureSize = chooseSizeByAspectRatio(context, cameraId, sizes, desiredWidth, desiredHeight, MODE_LARGEST);

        logSize("Picture Size", pictureSize);

        // Match sizes by aspect ratio and find the closest in height
        sizes = params.getSupportedPreviewSizes();
        // The picture size is already in sensor orientation, so undo the swap applied inside.
        boolean swap = shouldSwapDimensions(context, cameraId);
        Size previewSize = chooseSizeByAspectRatio(context, cameraId, sizes, swap ? pictureSize.height : pictureSize.width, swap ? pictureSize.width : pictureSize.height, MODE_CLOSEST);

        logSize("Preview Size", previewSize);

        // Picture and preview sizes are applied together in a single setParameters call.
        params.setPictureSize(pictureSize.width, pictureSize.height);
        params.setPreviewSize(previewSize.width, previewSize.height);
        camera.setParameters(params);
    }

    /**
     * Sets the correct display orientation for the camera preview.
     *
     * @param activity
     * @param cameraId
     * @param camera
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void setDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        // An unrecognised rotation value is treated as 0 degrees.
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Front camera: add the display rotation, then negate to undo the mirror. Example:
                // orientation 270 and display 90 give 360 % 360 = 0, then 0.
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360; // compensate the mirror
            } else { // back-facing
                // Back camera: subtract the display rotation. Adding 360 keeps the value
                // non-negative. Example: orientation 90 and display 270 give 180.
                result = (info.orientation - degrees + 360) % 360;
            }
        } else {
            // Below SDK 9 a back sensor at 90 degrees is assumed.
            result = (90 - degrees + 360) % 360;
        }

        Log.d(TAG, "Camera orientation: " + result);

        camera.setDisplayOrientation(result);
    }

    private static Size sizeWithClosestHeight(List<Size> sizes, float targetHeight) {
        Size optimalSize = null;
        double minDiffHeight = Double.MAX_VALUE;

        for (Size size : sizes) {
            // The strict comparison keeps the earlier size on a tie in height. An empty list
            // returns null.
            if (Math.abs(size.height - targetHeight) < minDiffHeight) {
                optimalSize = size;
                minDiffHeight = Math.abs(size.height - targetHeight);
            }
        }

        return optimalSize;
    }

    private static List<Size> filterSizesByAspectRatio(List<Size> sizes, double aspectRatio, double tolerance) {
        List<Size> output = new ArrayList<Size>();

        double srcAspectRatio = 0;
        double dstAspectRatio = 0;
        for (Size s : sizes) {
            // The tolerance is an absolute difference of width over height. Example against 16:9
            // (about 1.778): 1280x720 passes, 800x480 (1.667, off by 0.111) passes, and 640x480
            // (1.333, off by 0.444) is rejected.
            srcAspectRatio = (double) s.width / (double) s.height;
            dstAspectRatio = Math.abs(srcAspectRatio - aspectRatio);
            if (dstAspectRatio <= tolerance) {
                output.add(s);
            }
        }

        return output;
    }

    private static List<Size> filterSizesByMinSize(List<Size> sizes, int minW, int minH) {
        List<Size> compatibleSizes = new ArrayList<Size>();

        for (Size size : sizes) {
            // Both dimensions must reach the minimum; a size larger in area alone is not enough.
            if (size.width >= minW && size.height >= minH) {
                compatibleSizes.add(size);
            }
        }

        return compatibleSizes;
    }

    private static Size chooseSizeLargerThanSize(Context context, int cameraId, List<Size> sizes, int minW, int minH) {
        Size bestSize;
        boolean shouldSwap = shouldSwapDimensions(context, cameraId);

        // The minimum is swapped into sensor orientation so it compares against camera sizes
        // directly.
        int w = shouldSwap ? minH : minW;
        int h = shouldSwap ? minW : minH;

        Log.d(TAG, "Sizes: " + getSizesAsString(sizes));

        List<Size> compatibleSizes = filterSizesByMinSize(sizes, w, h);
        // Picks the smallest area that meets the minimum. If none does, it picks the largest area
        // overall.
        if (compatibleSizes.size() > 0) {
            bestSize = Collections.min(compatibleSizes, new CompareSizesByArea());
        } else {
            // Select bigger size
            bestSize = Collections.max(sizes, new CompareSizesByArea());
        }

        return bestSize;
    }

    private static Size chooseSizeByAspectRatio(Context context, int cameraId, List<Size> sizes, int desiredWidth, int desiredHeight, int mode) {
        Size bestSize = null;

        boolean shouldSwap = shouldSwapDimensions(context, cameraId);

        // The desired size is swapped into sensor orientation before the ratio is taken. Example:
        // desired 720x1280 with a swap gives 1280x720, ratio about 1.78.
        int width = shouldSwap ? desiredHeight : desiredWidth;
        int height = shouldSwap ? desiredWidth : desiredHeight;

        double reqRatio = (double) width / height;

        // A null size list returns null.
        if (sizes == null) {
            return bestSize;
        }

        List<Size> compatibleSizes = filterSizesByAspectRatio(sizes, reqRatio, ASPECT_TOLERANCE);

        switch (mode) {
            case MODE_CLOSEST:
                // If no size matches the ratio, the closest height among all sizes is used. An
                // unknown mode returns null.
                if (compatibleSizes.size() > 0) {
                    bestSize = sizeWithClosestHeight(compatibleSizes, height);
                } else {
                    bestSize = sizeWithClosestHeight(sizes, height);
                }

                break;
            case MODE_LARGEST:
                if (compatibleSizes.size() > 0) {
                    bestSize = Collections.max(compatibleSizes, new CompareSizesByArea());
                } else {
                    bestSize = Collections.max(sizes, new CompareSizesByArea());
                }

                break;
        }

        return bestSize;
    }

    /**
     * Formats sizes as "[WxH, WxH]" for logging only.
     */
    private static String getSizesAsString(List<Size> sizes) {
        StringBuffer buffer = new StringBuffer();

        buffer.append("[");
        for (int i = 0; i < sizes.size(); i++) {
            Size size = sizes.get(i);
            if (i > 0) {
                buffer.append(", ");
            }

            buffer.append(size.width);
            buffer.append("x");
            buffer.append(size.height);
        }
        buffer.append("]");

        return buffer.toString();
    }

    private static void logSize(String msg, Size size) {
        Log.d(TAG, String.format("%s: %dx%d", msg, size.width, size.height));
    }

    /**
     * Orders sizes by pixel area. Sizes with equal area compare as equal, so min and max keep the
     * first one met.
     */
    private static class CompareSizesByArea implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.width * lhs.height - (long) rhs.width * rhs.height);
        }
    }
}
