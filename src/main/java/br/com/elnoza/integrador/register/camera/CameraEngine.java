/*
 * Wraps one camera and its preview surface. New stores the holder, and start opens a camera
 * through CameraUtils, configures it, starts the preview on that holder and sets the on flag.
 * takeShot fires only while that flag is set, and stop releases the camera and clears the flag.
 */
package br.com.elnoza.integrador.register.camera;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

public class CameraEngine {

    static final String TAG = CameraUtils.class.getName();
    Camera camera;
    SurfaceHolder surfaceHolder;
    /**
     * Set only after startPreview returns and cleared by stop; takeShot checks it before touching
     * the camera.
     */
    boolean on;


    public boolean isOn() {
        return this.on;
    }

    private CameraEngine(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    public static CameraEngine New(SurfaceHolder surfaceHolder) {
        return new CameraEngine(surfaceHolder);
    }


    public void start() {
        camera = CameraUtils.getCamera();

        if (camera != null) {
            try {
                Camera.Parameters param;
                param = camera.getParameters();
                // Requests 20 preview frames per second.
                param.setPreviewFrameRate(20);

                // Uses the first preview size reported by the device
                List<Camera.Size> sizes = param.getSupportedPreviewSizes();
                Camera.Size pickedSize = sizes.get(0);

                param.setPreviewSize(pickedSize.width, pickedSize.height);

                // Continuous-picture focus is applied only when the device lists it; otherwise the
                // device's default focus mode stays.
                if (param.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                camera.setParameters(param);


                // Only IOException from attaching the preview is caught, and in that case on stays
                // false while the opened camera is kept. Runtime exceptions from the parameter
                // calls above reach the caller.
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                on = true;

            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }

        }

    }


    public void stop() {
        if (camera != null) {
            // Releasing frees the device, and nulling the field makes a repeated stop call do
            // nothing but clear the flag.
            camera.release();
            camera = null;
        }
        on = false;
    }



    public void takeShot(Camera.PictureCallback jpegPictureCallback) {
        if (isOn()) {
            // Shutter and raw callbacks are null, so only jpegPictureCallback receives image data.
            camera.takePicture(null, null, jpegPictureCallback);
        }
    }


}
