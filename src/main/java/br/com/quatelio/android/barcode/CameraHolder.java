/*
 * Owns a legacy android.hardware.Camera and the state other classes read directly, such as camera,
 * previewing and previewFormat. open configures the camera only once per open, in this order: NV21
 * preview, JPEG pictures, preview and picture sizes, focus mode, flash, and zoom. startPreview,
 * stopPreview and takePicture keep the previewing flag in step with the camera. autoFocus runs
 * only when the chosen focus mode is not a continuous one. open must precede the preview calls,
 * and the focus lists must exist before reconfigureFocusMode runs, which open ensures.
 */
package br.com.quatelio.android.barcode;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import br.com.quatelio.android.camera.CameraConfiguration;
import br.com.quatelio.android.camera.CameraUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

class CameraHolder {

    private static final String LOG_TAG = "BarcodeReader";

    /**
     * Null whenever the camera is closed; most methods check this before touching it.
     */
    public Camera camera;

    public SurfaceHolder currentHolder;

    public int cameraId;

    public Point screenResolution;

    /**
     * True between a successful startPreview and a stopPreview, takePicture or close.
     */
    public boolean previewing;

    public int previewFormat;

    /**
     * Kept so startPreview can reopen the camera with the same minimum picture size after a
     * failure.
     */
    private Point mMinPictureSize;

    private WeakReference<Context> mContext;

    /**
     * Set on the first startPreview failure; nothing shown clears it, so only the first failure in
     * this object's life triggers a reopen.
     */
    private boolean mStartPreviewError = false;

    private List<String> mFocusModesForVideo = null;
    private List<String> mFocusModesForPicture = null;
    /**
     * Continuous focus modes; when one of them is active, manual autoFocus calls are skipped.
     */
    private TreeSet<String> mFocusModesWithoutManualAuto = null;
    private boolean mCanUseManualAutoFocus = false;

    public CameraHolder(Context context) {
        mContext = new WeakReference<Context>(context);
    }

    public Context getContext() {
        return mContext != null ? mContext.get() : null;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void open(SurfaceHolder holder, Point minPictureSize, CaptureMode captureMode) throws IOException {
        // Does nothing if a camera is already open, so repeated calls keep the existing
        // configuration.
        if (camera == null) {
            mMinPictureSize = new Point(minPictureSize);

            cameraId = CameraConfiguration.getBackCameraId();
            // On API 9 and later the back camera is opened by id; older releases only have the
            // no-argument open.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                camera = Camera.open(cameraId);
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                camera = Camera.open();
            }
            // Camera.open can return null when no suitable camera exists, which is turned into an
            // IOException here.
            if (camera == null) {
                throw new IOException("Camera couldn't be opened.");
            }

            camera.setPreviewDisplay(holder);
            currentHolder = holder;

            previewFormat = ImageFormat.NV21;

            Camera.Parameters parameters = camera.getParameters();

            parameters.setPictureFormat(PixelFormat.JPEG);
            parameters.setPreviewFormat(previewFormat);

            camera.setParameters(parameters);

            // The context is weakly held; if it has been collected, screenResolution stays unset
            // and the preview and picture sizes are not chosen.
            Context ctx = getContext();
            if (ctx != null) {
                screenResolution = CameraUtils.findScreenResolution(ctx);
                CameraConfiguration.chooseOptimalPreviewSize(ctx,
                        camera, cameraId, screenResolution.x,
                        screenResolution.y
                        );
                CameraConfiguration.chooseOptimalPicureSize(ctx,
                        camera, cameraId, minPictureSize.x,
                        minPictureSize.y
                        );
            }

            // The lists must be rebuilt for each newly opened camera, because reconfigureFocusMode
            // throws without them.
            recreateFocusModeLists(camera);
            reconfigureFocusMode(captureMode);

            CameraUtils.configFlash(camera);

            String manufacturer = android.os.Build.MANUFACTURER;
            String model = android.os.Build.MODEL;
            // These listed manufacturer and model pairs skip zoom configuration; every other
            // device gets configZoom.
            if ((manufacturer.equalsIgnoreCase("SAMSUNG") && model.contains("GT-S6810"))
                    || (manufacturer.equalsIgnoreCase("MOTOROLA") && model.equalsIgnoreCase("MZ604"))
                    || (manufacturer.equalsIgnoreCase("MOTOROLA") && model.equalsIgnoreCase("MB860"))) {
                // Zoom is not configured on these devices
            } else {
                CameraUtils.configZoom(camera);
            }
        }
    }

    public boolean hasCamera() {
        return camera != null;
    }

    public void close() {
        if (camera != null) {
            camera.release();
            camera = null;
            currentHolder = null;
            previewing = false;
        }
    }

    public boolean isClosed() {
        return camera == null;
    }

    public void startPreview(final CaptureMode captureMode) {
        // Ignored when there is no camera or the preview is already running.
        if (camera != null && !previewing) {
            try {
                camera.startPreview();
                previewing = true;
            } catch (RuntimeException e) {
                // On the first failure, reopen the camera once and retry
                if(!mStartPreviewError){
                    mStartPreviewError = true;
                    SurfaceHolder sh = currentHolder;
                    // Reads the active focus mode before close() so it can be restored on the
                    // reopened camera.
                    String focusModo = camera.getParameters().getFocusMode();
                    close();
                    try {
                        // open reapplies the capture mode's focus, then the saved mode overrides
                        // it; the recursive startPreview cannot reopen again because the flag is
                        // already set.
                        open(sh, mMinPictureSize, captureMode);
                        CameraConfiguration.setFocusModeIfSupported(camera,
                                focusModo);
                        startPreview(captureMode);
                    } catch (IOException e1) {
                        Log.e(LOG_TAG, "Camera couldn't be reopened.", e1);
                    }
                }
            }
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // Preview callbacks are removed before stopping so no frame callback fires on a
            // stopped preview.
            cleanPreviewCallbacks();
            camera.stopPreview();
            previewing = false;
        }
    }

    public void cleanPreviewCallbacks() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.setPreviewCallback(null);
        }
    }

    public void autoFocus(Camera.AutoFocusCallback afCallback) {
        // The flag is false while a continuous focus mode is active, so the call is skipped then.
        if (mCanUseManualAutoFocus) {
            camera.autoFocus(afCallback);
        }
    }

    public void takePicture(Camera.PictureCallback jpegCallback) {
        if (camera != null) {

            camera.takePicture(null, null, jpegCallback);
            // Taking a picture stops the preview, so startPreview must be called again to resume.
            previewing = false;
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void recreateFocusModeLists(Camera camera) {
        mFocusModesWithoutManualAuto = new TreeSet<String>();
        mFocusModesForVideo = new ArrayList<String>();
        mFocusModesForPicture = new ArrayList<String>();

        Camera.Parameters params = camera.getParameters();
        List<String> supportedFocusModes = params.getSupportedFocusModes();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && supportedFocusModes.contains("continuous-picture")) {
            mFocusModesWithoutManualAuto.add("continuous-picture");
            mFocusModesForVideo.add("continuous-picture");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                && supportedFocusModes.contains("continuous-video")) {
            mFocusModesWithoutManualAuto.add("continuous-video");
            mFocusModesForVideo.add("continuous-video");
            mFocusModesForPicture.add("continuous-video");
        }

        if (supportedFocusModes.contains("auto")) {
            mFocusModesForVideo.add("auto");
            mFocusModesForPicture.add("auto");
        }
    }

    void reconfigureFocusMode(CaptureMode captureMode) {
        if (camera != null) {
            List<String> desiredFocusModes = null;

            // Guards against calling before recreateFocusModeLists has run on this camera.
            if (mFocusModesForVideo == null || mFocusModesForPicture == null) {
                throw new RuntimeException(
                        "Reader does not have a list of supported focus modes.");
            }

            if (captureMode.isRealTime) {
                desiredFocusModes = mFocusModesForVideo;
            } else {
                desiredFocusModes = mFocusModesForPicture;
            }

            String focusMode = CameraConfiguration.setFocusModeIfSupported(camera,
                    desiredFocusModes);
            // For example, if "auto" is chosen, manual autoFocus is allowed; if "continuous-video"
            // is chosen, it is not.
            mCanUseManualAutoFocus = !mFocusModesWithoutManualAuto.contains(focusMode);
        }
    }

    /**
     * Forcing auto focus also enables manual autoFocus; if the camera rejects auto, autoFocus
     * calls become no-ops.
     */
    public void setFocusModeAuto() {
        if (CameraConfiguration.setFocusModeIfSupported(camera,
                Camera.Parameters.FOCUS_MODE_AUTO)) {
            mCanUseManualAutoFocus = true;
        } else {
            mCanUseManualAutoFocus = false;
            Log.w(LOG_TAG, "Failed to set focus mode to auto.");
        }
    }

}
