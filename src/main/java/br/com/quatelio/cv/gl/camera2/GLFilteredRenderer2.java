/*
 * Renders a camera2 preview through GL. A camera is opened via CameraManager with callbacks on a
 * background HandlerThread, and its preview streams into a SurfaceTexture bound to an external OES
 * texture. Each drawn frame latches the newest image, runs queued GL operations such as filter
 * swaps and screenshots, then draws in two passes: GLExternalOESFilter copies the OES texture into
 * an intermediate GLImage, and the user filter draws that image to the display. Rendering is on
 * demand, triggered by onFrameAvailable. mCameraOpenCloseLock keeps closing from overlapping a
 * pending open.
 */
package br.com.quatelio.cv.gl.camera2;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import br.com.quatelio.android.camera.CameraConfiguration2;
import br.com.quatelio.cv.gl.GLImage;
import br.com.quatelio.cv.gl.GLImageOES;
import br.com.quatelio.cv.gl.GLImageOutput;
import br.com.quatelio.cv.gl.GLImageOutputDisplay;
import br.com.quatelio.cv.gl.GLRealTimeFilter;
import br.com.quatelio.cv.gl.ScaleType;
import br.com.quatelio.cv.gl.ScreenshotListener;
import br.com.quatelio.cv.gl.camera.GLExternalOESFilter;
import br.com.quatelio.cv.gl.filter.GLFilter;
import br.com.quatelio.cv.gl.filter.GLSingleInputFilter;
import br.com.quatelio.cv.gl.filter.GLSingleInputFilterInstance;
import br.com.quatelio.cv.util.FpsCalculator;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class GLFilteredRenderer2 implements GLSurfaceView.Renderer,
        SurfaceTexture.OnFrameAvailableListener {

    private final static String LOG_TAG  = GLFilteredRenderer2.class.getSimpleName();

    /**
     * Used for the Context, the real display size and requestRender.
     */
    private final GLFilteredSurfaceView2 mView;

    /**
     * Assigned only on the GL thread by the runnable setFilter queues; null until the first drawn
     * frame runs it.
     */
    private GLFilter mFilter;
    /**
     * Copies the OES texture into mImage with texture coordinates that handle camera rotation,
     * display rotation, mirroring and scale type.
     */
    private GLExternalOESFilter mSurfaceFilter;
    private GLImageOutputDisplay mOutputDisplay;
    private GLImageOES mImageOES;
    /**
     * Intermediate image between the two passes, kept at the output size.
     */
    private GLImage mImage;

    private ScaleType mScaleType;
    private FpsCalculator mFps;

    /**
     * Set when the surface or preview size changes; the next drawn frame recomputes the texture
     * coordinates and clears it.
     */
    private boolean mCoordinatesChanged;
    private boolean mGLInit;
    /**
     * Set on the frame callback and cleared on the GL thread, both under this object's monitor.
     */
    private boolean mUpdateST;

    /**
     * Runnables from any thread, run on the GL thread at the start of the next drawn frame;
     * guarded by its own monitor.
     */
    private Queue<Runnable> mRunOnDrawQueue;

    private SurfaceTexture mSTexture;


    /**
     * One permit, taken in openCamera and given back by a device state callback, so closeCamera
     * blocks while an open is still pending.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);

    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;

    /**
     * Overwritten by openCamera with the size chosen for the display before the device opens.
     */
    private Size mPreviewSize = new Size(1920, 1080);

    private String mCameraID;
    private String[] mSupportedCameraIds;

    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;

    /**
     * Each callback returns the permit taken in openCamera; they run on mBackgroundHandler's
     * thread.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // This method is called when the camera is opened.  We start camera preview here.
            mCameraOpenCloseLock.release();
            mCameraDevice = cameraDevice;
            // The capture session needs the opened device, so it is created only here.
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            // Clearing the device makes switchCamera store the new id without reopening.
            mCameraDevice = null;
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            mCameraDevice = null;
        }
    };

    GLFilteredRenderer2(GLFilteredSurfaceView2 view) {

        // Size stays 0×0 until onSurfaceChanged reports the real surface size.
        mOutputDisplay = new GLImageOutputDisplay(0, 0);
        mScaleType = ScaleType.CENTER_CROP;
        // True so the first drawn frame computes texture coordinates.
        mCoordinatesChanged = true;
        mGLInit = false;
        mUpdateST = false;

        mFps = new FpsCalculator();
        mRunOnDrawQueue = new LinkedList<>();

        mView = view;
        // mFilter is still null, so this call always queues a pass-through filter; it is built on
        // the first drawn frame.
        setFilter(new GLSingleInputFilterInstance());

        Context context = view.getContext();

        try {
            CameraManager manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
            mSupportedCameraIds = manager.getCameraIdList();
            mCameraID = CameraConfiguration2.getBackCameraId(manager);
            // Falls back to the first listed camera when no back camera is found; with an empty
            // list mCameraID stays null and openCamera only logs a warning.
            if (mCameraID == null && mSupportedCameraIds.length > 0) {
                mCameraID = mSupportedCameraIds[0];
            }
        } catch (CameraAccessException e) {
            Log.e(LOG_TAG, "Failed to connect to camera API", e);
        }
    }

    public void onResume() {
        startBackgroundThread();
    }

    public void onPause() {
        // Stops drawing until onSurfaceCreated rebuilds the GL objects for a new context.
        mGLInit = false;
        mUpdateST = false;
        // A queued filter swap or screenshot that has not run yet is dropped, and its listener is
        // not called.
        clearDrawingQueue();
        closeCamera();
        stopBackgroundThread();
    }

    public GLFilter getFilter() {
        return mFilter;
    }

    public void setFilter(final GLFilter filter) {
        // Reference check against the filter already installed; mFilter changes only when the
        // queued runnable runs, so the same new filter passed twice before a draw is queued twice.
        if (filter != mFilter) {
            queueDrawingOperation(new Runnable() {
                @Override
                public void run() {
                    if (mFilter != null) {
                        // The old filter is released on the GL thread, where its GL objects live.
                        mFilter.release();
                    }
                    mFilter = filter != null ? filter : new GLSingleInputFilterInstance();
                    if (mFilter instanceof GLRealTimeFilter) {
                        ((GLRealTimeFilter)mFilter).setRealTime(true);
                    }
                    // Compile and link filter
                    mFilter.init();
                }
            });

            // Asks for a draw so the swap can happen without waiting for a camera frame.
            requestRender();
        }
    }

    public ScaleType getScaleType() {
        return mScaleType;
    }

    public void setScaleType(ScaleType scaleType) {
        // Does not set mCoordinatesChanged, so the new scale applies only when coordinates are
        // next recomputed (surface change or camera open).
        mScaleType = scaleType;
    }

    public FpsCalculator.Listener getFpsListener() {
        return mFps.getListener();
    }

    public void setFpsListener(FpsCalculator.Listener fpsListener) {
        mFps.setListener(fpsListener);
    }

    public float getFps() {
        return mFps.getCurrent();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(1, 1, 1, 1);

        // The intermediate image of a previous context went away with that context.
        mImage = null;
        // The OES texture belongs to the new context, so a SurfaceTexture from an earlier context
        // is released and rebuilt around it.
        mImageOES = new GLImageOES();
        if (mSTexture != null) {
            mSTexture.release();
        }
        mSTexture = new SurfaceTexture(mImageOES.getTexture());
        mSTexture.setOnFrameAvailableListener(this);

        mSurfaceFilter = new GLExternalOESFilter();
        mSurfaceFilter.init();

        Point displaySize = new Point();
        // The full display size is the target the preview size is fitted to.
        mView.getDisplay().getRealSize(displaySize); // API 17

        // Opening is asynchronous; the session is created later in mStateCallback.onOpened.
        openCamera(displaySize.x, displaySize.y);

        mGLInit = true;
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        if (mGLInit) {
            mFps.newFrame();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            synchronized (this) {
                if (mUpdateST) {
                    // updateTexImage must run on the thread owning the GL context; the flag is
                    // reset so draws requested for other reasons do not latch again.
                    mSTexture.updateTexImage();
                    mUpdateST = false;
                }
            }

            // Execute all pending
            synchronized (mRunOnDrawQueue) {
                // Runs after the latch and before drawing, so a screenshot sees the current frame
                // and filter init has a current context.
                while (!mRunOnDrawQueue.isEmpty()) {
                    mRunOnDrawQueue.poll().run();
                }
            }

            int outWidth = mOutputDisplay.getWidth();
            int outHeight = mOutputDisplay.getHeight();

            // Example: turning the surface from 1080×1920 to 1920×1080 releases mImage and
            // allocates a new 1920×1080 one.
            if (mImage == null || mImage.getWidth() != outWidth || mImage.getHeight() != outHeight) {
                if (mImage != null) {
                    mImage.release();
                }
                mImage = GLImage.allocate(outWidth, outHeight);
            }

            if (mCoordinatesChanged) {
                // Combines the output size, the chosen preview size, the camera orientation and
                // the display rotation.
                mSurfaceFilter.setTexCoordFromCamera2(mView.getContext(), mPreviewSize, mCameraID,
                        outWidth, outHeight, mScaleType);
                mCoordinatesChanged = false;
            }

            renderToOutput(mOutputDisplay);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        mOutputDisplay.set(width, height);
        mCoordinatesChanged = true;
    }

    private void renderToOutput(GLImageOutput output) {
        // First pass maps the OES texture into mImage; the second runs the user filter into the
        // output, which must be a GLSingleInputFilter for the cast.
        mSurfaceFilter.execute(mImageOES, mImage);
        ((GLSingleInputFilter)mFilter).execute(mImage, output);
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The frame callback may come from another thread, hence the shared monitor with
        // onDrawFrame.
        mUpdateST = true;
        requestRender(); // Only when there is a new frame we render again
    }

    private void requestRender() {
        try {
            // A NullPointerException here is ignored, so a render request after the view is
            // released does nothing.
            mView.requestRender();
        } catch (NullPointerException e) {
            // Ignore when view is released
        }
    }

    public int getNumCameras() {
        return mSupportedCameraIds.length;
    }

    public String getCameraId() {
        return mCameraID;
    }

    public void switchCameraNext() {
        if (mSupportedCameraIds.length > 0) {
            // Cyclic index
            int next = currentCameraIndex();
            // Example with three ids: from index 2 the next is (2+1)%3 = 0; an id not found gives
            // -1, so the first id is chosen.
            next = (next + 1) % mSupportedCameraIds.length;

            switchCamera(mSupportedCameraIds[next]);
        }
    }

    private int currentCameraIndex() {
        for (int i = 0; i < mSupportedCameraIds.length; i++) {
            String cameraId = mSupportedCameraIds[i];
            if (cameraId.equals(mCameraID)) {
                return i;
            }
        }
        return -1;
    }

    public void switchCamera(String cameraId) {
        mCameraID = cameraId;
        // Reopens only while a device is open; otherwise the id is just stored for the next
        // openCamera.
        if (mCameraDevice != null) {
            Point displaySize = new Point();
            mView.getDisplay().getRealSize(displaySize); // API 17
            // closeCamera first waits for any pending open to finish.
            closeCamera();
            openCamera(displaySize.x, displaySize.y);
        }
    }

    void openCamera(int width, int height) {
        if (mCameraID == null) {
            Log.w(LOG_TAG, "No camera set");
        } else {
            Context context = mView.getContext();
            CameraManager manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
            try {
                // The size is chosen before opening so createCameraPreviewSession can size the
                // SurfaceTexture buffer; the flag makes the next frame recompute coordinates.
                mPreviewSize = CameraConfiguration2.chooseOptimalSize(manager, mCameraID,
                        SurfaceTexture.class, width, height);

                mCoordinatesChanged = true;

                // Waits up to 2.5 s for the permit a previous open or close still holds.
                if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                    throw new RuntimeException("Time out waiting to lock camera opening.");
                }
                // If openCamera throws, no state callback will come, so the finally block returns
                // the permit; on success onOpened, onDisconnected or onError returns it.
                boolean opening = false;
                try {
                    manager.openCamera(mCameraID, mStateCallback, mBackgroundHandler);
                    opening = true;
                } finally {
                    if (!opening) {
                        mCameraOpenCloseLock.release();
                    }
                }
            } catch (CameraAccessException e) {
                // Each failure is only logged and leaves the camera closed.
                Log.e(LOG_TAG, "OpenCamera - Camera Access Exception");
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "OpenCamera - Illegal Argument Exception");
            } catch (SecurityException e) {
                Log.e(LOG_TAG, "OpenCamera - Security Exception");
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "OpenCamera - Interrupted Exception");
            }
        }
    }

    private void closeCamera() {
        try {
            // Blocks until no open is pending, so the device and session fields are settled before
            // closing.
            mCameraOpenCloseLock.acquire();
            if (mCaptureSession != null) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    private void createCameraPreviewSession() {
        try {
            // The buffer size must match the preview size for the camera to stream at that
            // resolution.
            mSTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            // Frames written to this Surface reach the renderer through onFrameAvailable.
            final Surface surface = new Surface(mSTexture);

            // We set up a CaptureRequest.Builder with the output Surface.
            final CaptureRequest.Builder builder
                    = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);

            // Here, we create a CameraCaptureSession for camera preview.
            mCameraDevice.createCaptureSession(Arrays.asList(surface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                            // Skip if the camera is already closed
                            if (mCameraDevice != null) {
                                mCaptureSession = cameraCaptureSession;
                                try {
                                    // Auto focus should be continuous for camera preview
                                    builder.set(CaptureRequest.CONTROL_AF_MODE,
                                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                    builder.set(CaptureRequest.CONTROL_AE_MODE,
                                            CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                                    // Finally, we start displaying the camera preview.
                                    mCaptureSession.setRepeatingRequest(builder.build(), null,
                                            mBackgroundHandler);
                                } catch (CameraAccessException e) {
                                    Log.e(LOG_TAG, "createCaptureSession");
                                }
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                        }
                    }, null);
        } catch (CameraAccessException e) {
            Log.e(LOG_TAG, "createCameraPreviewSession");
        }
    }

    private void startBackgroundThread() {
        // Thread for camera device and session callbacks; its handler is passed to openCamera.
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        // quitSafely lets messages already due finish before the loop ends; join then waits for
        // the thread.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "stopBackgroundThread");
        }
    }

    public void takeScreenshot(final ScreenshotListener listener, final Bitmap reuseBitmap) {
        // Runs on the GL thread at the next drawn frame; nothing here requests a render, so it
        // waits for a camera frame or another render request.
        queueDrawingOperation(new Runnable() {
            @Override
            public void run() {
                if (mFilter != null) {
                    int outWidth = mOutputDisplay.getWidth();
                    int outHeight = mOutputDisplay.getHeight();

                    // Offscreen target the same size as the display output.
                    GLImage glImage = GLImage.allocateDirect(outWidth, outHeight,
                            GLImage.GL_STREAM_READ);

                    // Same two passes as the display, drawn into glImage instead.
                    renderToOutput(glImage);

                    // Reuse screenshot if possible
                    Bitmap bitmap = reuseBitmap;
                    // Example: a 1080×1920 output reuses a 1080×1920 bitmap, but a 1920×1080
                    // bitmap is replaced by a new one.
                    if (bitmap == null
                            || bitmap.getWidth()  != outWidth
                            || bitmap.getHeight() != outHeight) {
                        bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
                    }

                    glImage.read(bitmap);
                    glImage.release();

                    // The listener is called on the GL thread.
                    listener.screenshotTaken(bitmap);
                } else {
                    // Failure code 1 is reported when no filter is installed.
                    listener.screenshotFailed(1);
                }
            }
        });
    }

    private void queueDrawingOperation(Runnable runnable) {
        synchronized (mRunOnDrawQueue) {
            mRunOnDrawQueue.add(runnable);
        }
    }

    private void clearDrawingQueue() {
        synchronized (mRunOnDrawQueue) {
            mRunOnDrawQueue.clear();
        }
    }
}
