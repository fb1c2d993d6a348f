/*
 * Base activity that owns the back camera and the accelerometer for a capture screen. onCreate
 * fetches the accelerometer, onResume registers this listener and runs startCamera, and onPause
 * unregisters it and runs stopCamera, so camera and sensor are held only while the activity is
 * resumed. Each sensor event updates one shared Acceleration, reports movement through
 * onCameraHasMoved when the device is not still, then always calls onAccelerationChanged.
 * Subclasses supply the preview-frame callbacks and must call createPreview before onResume,
 * because startCamera hands the camera to mPreview. When the chosen focus mode is auto, a
 * handler-driven loop keeps re-triggering autofocus.
 */
package br.com.elnoza.integrador.account.access.depositocheque.camera;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.Toast;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.utils.ActivityBase;
import br.com.quatelio.android.camera.CameraConfiguration;

public abstract class BasicCameraActivity extends ActivityBase implements SensorEventListener
{
    private static final String LOG_TAG = BasicCameraActivity.class.getSimpleName();

    protected Camera mCamera;
    protected BasicCameraPreview mPreview;

    private int cameraId;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private Acceleration mAcceleration = new Acceleration();
    private boolean mShouldUsePeriodicAutoFocus = false;
    /**
     * Created with the activity, so autofocus runnables run on the thread that built it.
     */
    private Handler mPeriodicAutoFocusHandler = new Handler();
    /**
     * Built in restartFocusMode and removed from the handler by disableFocusMode.
     */
    private Runnable mAutoFocusRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    protected void createPreview(int frameLayoutId)
    {
        mPreview = new BasicCameraPreview(this);
        FrameLayout preview = (FrameLayout)findViewById(frameLayoutId);
        preview.addView(mPreview);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (!CameraConfiguration.hasCamera(this))
        {
            Toast.makeText(this, "No camera detected", Toast.LENGTH_LONG).show();
            finish();
        }
        // Fastest rate, so isDeviceStill reflects the latest motion.
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_FASTEST);
        startCamera();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onPause()
    {
        super.onPause();
        mSensorManager.unregisterListener(this);
        stopCamera();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        mAcceleration.update(event.values);

        // Movement is reported before onAccelerationChanged, and both receive the same updated
        // object.
        if (!mAcceleration.isStill()) onCameraHasMoved(mAcceleration);

        onAccelerationChanged(mAcceleration);
    }

    protected abstract void onAccelerationChanged(Acceleration acc);
    protected abstract void onCameraHasMoved(Acceleration acc);

    protected abstract void startPreviewCallback(Camera camera);
    protected abstract void stopPreviewCallback(Camera camera);

    public boolean isDeviceStill()
    {
        return mAcceleration.isStill();
    }

    protected void startCamera()
    {
        Log.i(LOG_TAG, "Getting camera");
        // Setup order: sizes first, then focus mode (restartFocusMode reads the mode back after
        // configuring it), then the preview surface, then the subclass callback that may start
        // frame delivery.
        cameraId = CameraConfiguration.getBackCameraId();
        mCamera = CameraConfiguration.getCameraInstance(cameraId);
        if (mCamera == null) {
            showToast(R.string.camera_vazia);
            finish();
        }
        else {
            Log.i(LOG_TAG, "Camera setup started");
            configurePreviewSize(mCamera);
            configurePictureSize(mCamera);
            restartFocusMode();
            Log.i(LOG_TAG, "Camera setup completed");

            mPreview.setCamera(mCamera);
            startPreviewCallback(mCamera);
            Log.i(LOG_TAG, "Camera preview started");
        }
    }

    protected void stopCamera()
    {
        // The focus loop stops first so no pending runnable calls autoFocus on a released camera;
        // nulling mCamera afterwards makes restartPreview, restartFocusMode and the runnable skip
        // their work.
        disableFocusMode();

        if (mCamera != null)
        {
            stopPreviewCallback(mCamera);
            mPreview.setCamera(null);
            mCamera.release();
            mCamera = null;
        }
    }

    protected void restartPreview()
    {
        if (mCamera != null) mCamera.startPreview();
    }

    private void periodicAutoFocus()
    {
        mPeriodicAutoFocusHandler.postDelayed(mAutoFocusRunnable, 2000);
    }

    protected void disableFocusMode()
    {
        // Clearing the flag also stops an autofocus already in flight from rescheduling itself in
        // its callback.
        if (mShouldUsePeriodicAutoFocus)
        {
            mShouldUsePeriodicAutoFocus = false;
            mPeriodicAutoFocusHandler.removeCallbacks(mAutoFocusRunnable);
        }
        if (mCamera != null)
        {
            try {
                // cancelAutoFocus can throw RuntimeException; the failure is only logged so
                // shutdown continues.
                mCamera.cancelAutoFocus();
            }
            catch (RuntimeException e)
            {
                Log.w(LOG_TAG, "Failed to cancel focus");
            }
        }
    }

    protected void switchFocusToAuto()
    {
        // Turns off periodic focus and sets auto mode without starting the periodic loop again,
        // logging how long each step took.
        long time = System.currentTimeMillis();
        disableFocusMode();
        Log.i(LOG_TAG, "Time spend disabling focus: " + (System.currentTimeMillis() - time));

        time = System.currentTimeMillis();
        if (mCamera != null) CameraConfiguration.setFocusModeAuto(mCamera);
        Log.i(LOG_TAG, "Time spend setting auto: " + (System.currentTimeMillis() - time));
    }

    protected void restartFocusMode()
    {
        if (mCamera != null)
        {
            configureFocusMode(mCamera);

            // Periodic autofocus is used only when the mode the camera reports after
            // configureFocusMode is auto.
            mShouldUsePeriodicAutoFocus =
                    Camera.Parameters.FOCUS_MODE_AUTO.equals(
                            mCamera.getParameters().getFocusMode());

            if (mShouldUsePeriodicAutoFocus)
            {
                Log.i(LOG_TAG, "Starting periodic auto-focus");
                // Each run asks for one focus; the next run is scheduled 2 s after that focus
                // completes, successful or not, so runs never overlap.
                mAutoFocusRunnable = new Runnable() {

                    @Override
                    public void run()
                    {
                        if (mCamera != null)
                        {
                            mCamera.autoFocus(new Camera.AutoFocusCallback()
                            {
                                @Override
                                public void onAutoFocus(boolean success, Camera camera)
                                {
                                    if (mShouldUsePeriodicAutoFocus) periodicAutoFocus();
                                }
                            });
                        }
                    }

                };
                periodicAutoFocus();
            }
        }
    }

    protected void configureFocusMode(Camera camera)
    {
        CameraConfiguration.chooseFocusModeForVideo(camera);
    }

    protected void configurePictureSize(Camera camera)
    {
        // 3264 x 1836 is the target size handed to the library chooser.
        CameraConfiguration.chooseOptimalPicureSize(this, camera, cameraId, 3264, 1836);
    }

    protected void configurePreviewSize(Camera camera)
    {
        // Set preview size
        CameraConfiguration.chooseOptimalPreviewSize(this, camera, cameraId);
    }

    /**
     * Gives the camera two buffers of one preview frame each, for callbacks that use
     * addCallbackBuffer.
     */
    protected void createPreviewBuffers(Camera camera)
    {
        // Create the preview buffers
        int format = camera.getParameters().getPreviewFormat();
        int bitsperPixel = ImageFormat.getBitsPerPixel(format);

        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        // Bytes per frame = width x height x bits per pixel / 8; e.g. 1280 x 720 in NV21 (12 bits)
        // gives 11,059,200 / 8 = 1,382,400 bytes.
        int size = (int)Math.ceil((previewSize.width * previewSize.height * bitsperPixel) / 8);
        for (int i = 0; i < 2; ++i)
        {
            camera.addCallbackBuffer(new byte[size]);
        }
    }

    /**
     * Long-duration toasts, by text or by string resource id.
     */
    protected void showToast(String msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    protected void showToast(int msg)
    {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
