/*
 * Shows a camera preview in a GLSurfaceView by passing each frame through a rotation and crop
 * pre-filter and then a user filter drawn to the screen. One of two internal renderers supplies
 * frames: a SurfaceTexture that feeds an external OES texture when the extension is present, or a
 * PreviewCallback path that decodes NV21 buffers to RGBA and uploads them. Work from other threads
 * goes into mRunOnDrawQueue, which onDrawFrame drains on the GL thread before rendering. Renderer
 * creation and release go through queueEvent. The camera fields are shared under mCameraLock, and
 * mCoordinatesChanged makes the next render recompute texture coordinates. startCamera and
 * stopCamera must alternate, and an auto-focus loop runs on a Handler while a camera is active.
 */
package br.com.quatelio.cv.gl.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import br.com.quatelio.android.camera.CameraConfiguration;
import br.com.quatelio.cv.color.yuv.NV21Decoder;
import br.com.quatelio.cv.gl.GLHelper;
import br.com.quatelio.cv.gl.GLImage;
import br.com.quatelio.cv.gl.GLImageInput;
import br.com.quatelio.cv.gl.GLImageOES;
import br.com.quatelio.cv.gl.GLImageOutput;
import br.com.quatelio.cv.gl.GLImageOutputDisplay;
import br.com.quatelio.cv.gl.GLRealTimeFilter;
import br.com.quatelio.cv.gl.ScaleType;
import br.com.quatelio.cv.gl.ScreenshotListener;
import br.com.quatelio.cv.gl.SizeUtil;
import br.com.quatelio.cv.gl.filter.GLFilter;
import br.com.quatelio.cv.gl.filter.GLSingleInputFilter;
import br.com.quatelio.cv.gl.filter.GLSingleInputFilterInstance;
import br.com.quatelio.cv.util.FpsCalculator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class GLFilteredRenderer implements GLSurfaceView.Renderer {
    
    private static final String TAG = "GLImageRenderer";
    
    private final GLSurfaceView mGLSurfaceView;
    
    /**
     * Created, replaced and stopped only inside GL-thread runnables. It stays null until both an
     * EGL context and a camera exist.
     */
    private InternalRenderer mRenderer;
    private GLFilter mFilter;
    /**
     * Drawing target for the surface's default framebuffer. Its size stays 0x0 until
     * onSurfaceChanged, and both renderers size their intermediate image from it.
     */
    private GLImageOutputDisplay mOutputDisplay = new GLImageOutputDisplay(0, 0);
    /**
     * Guarded by its own monitor. Producers on any thread add to it, and onDrawFrame runs and
     * empties it on the GL thread.
     */
    private Queue<Runnable> mRunOnDrawQueue;
    private FpsCalculator mFps;
    
    private Camera mCamera;
    private int mCameraId;
    /**
     * Guards mCamera, mCameraId and isCameraPreviewing across startCamera, stopCamera and the
     * coordinate updates in both renderers.
     */
    private Object mCameraLock = new Object();
    private boolean isCameraPreviewing = false;
    private ScaleType mScaleType = ScaleType.CENTER_CROP;

    /**
     * Starts true so the first rendered frame computes texture coordinates for the camera, view
     * size and scale type.
     */
    private boolean mCoordinatesChanged = true;
    /**
     * Bound to the thread that called startCamera; auto-focus requests and their retries are
     * posted here. Setting it to null in stopCamera stops requestAutoFocus from posting new
     * requests.
     */
    private Handler mAutoFocusHandler;

    public GLFilteredRenderer(GLSurfaceView glSurfaceView, GLFilter filter) {
        mGLSurfaceView = glSurfaceView;
        mRunOnDrawQueue = new LinkedList<Runnable>();
        mFps = new FpsCalculator();
        setFilter(filter);
    }

    public GLFilteredRenderer(GLSurfaceView glSurfaceView) {
        this(glSurfaceView, new GLSingleInputFilterInstance());
    }

    public GLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    public GLFilter getFilter() {
        return mFilter;
    }
    
    /**
     * Set the filter to apply.
     * 
     * If the filter is already initialized,
     * the old one will be released and the new one initialized.
     */
    public void setFilter(final GLFilter filter) {
        // Compares with the filter already installed, not with one still waiting in the queue. The
        // swap itself runs on the GL thread at the next frame, because release and init need the
        // context.
        if (filter != mFilter) {
            queueDrawingOperation(new Runnable() {
                @Override
                public void run() {
                    if (mFilter != null) {
                        mFilter.release();
                    }
                    // A null filter becomes the default single-input filter, so onDrawFrame always
                    // has a filter after this runs.
                    mFilter = (filter == null) ? new GLSingleInputFilterInstance() : filter;
                    if (mFilter instanceof GLRealTimeFilter) {
                        ((GLRealTimeFilter)mFilter).setRealTime(true);
                    }
                    mFilter.init();
                }
            });
            requestRender();
        }
    }

    public ScaleType getScaleType() {
        return mScaleType;
    }

    /**
     * How should the image fit into the view?
     */
    public void setScaleType(ScaleType scaleType) {
        mScaleType = scaleType;
    }

    public FpsCalculator.Listener getFpsListener() {
        return mFps.getListener();
    }

    public void setFpsListener(FpsCalculator.Listener listener) {
        mFps.setListener(listener);
    }

    public float getFps() {
        return mFps.getCurrent();
    }

    /**
     * Called from {@link #startCamera(android.hardware.Camera)}
     */
    public Context getContext() {
        return mGLSurfaceView.getContext();
    }

    /**
     * Starts rendering previews from the given {@code camera}.
     * 
     * You MUST call {@link #stopCamera()} before calling this method again with another {@code camera}. 
     */
    public void startCamera(Camera camera) {
        // The back camera's id is used whatever camera is passed; this id drives preview sizing
        // and texture-coordinate orientation.
        int cameraId = CameraConfiguration.getBackCameraId();
        startCamera(camera, cameraId);
    }
    
    /**
     * Starts rendering previews from the given {@code camera}.
     * 
     * You MUST call {@link #stopCamera()} before calling this method again with another {@code camera}. 
     * 
     * @param camera the camera to configure and pull previews from
     * @param cameraId the camera ID to configure {@code camera} around
     */
    public void startCamera(final Camera camera, int cameraId) {
        synchronized (mCameraLock) {
            mCameraId = cameraId;
            mCamera = camera;
            // Must be set before calling #startPreview()
            CameraConfiguration.chooseOptimalPreviewSize(getContext(), camera, cameraId);
            CameraConfiguration.chooseOptimalPreviewFrameRate(camera);
            // PreviewCallback takes NV21 by default
            CameraConfiguration.choosePreviewFormatNV21(camera);
            CameraConfiguration.setFocusModeAuto(mCamera);
            camera.startPreview();
            // createRendererOnGLThread reads this to decide whether the new renderer should start
            // pulling frames.
            isCameraPreviewing = true;
        }
        // Create renderer on GL thread
        createRendererOnGLThread(camera);
        // Keep auto-focused
        mAutoFocusHandler = new Handler();
        // Deferred to the GL thread's next frame. Only cameras left in auto focus mode get a first
        // request, posted 1000 ms later.
        queueDrawingOperation(new Runnable() {
            @Override
            public void run() {
                if (camera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    requestAutoFocus(1000L);
                }
            }
        });
        // Forces the new camera's orientation and preview size into the texture coordinates on the
        // next render.
        mCoordinatesChanged = true;
        requestRender();
    }

    /**
     * Stop rendering and release all resources.
     */
    public void stopCamera() {
        // Remove all pending operations
        synchronized (mRunOnDrawQueue) {
            // Drops queued filter swaps, auto-focus checks and pending preview uploads, so none of
            // them runs against the released camera.
            mRunOnDrawQueue.clear();
        }
        synchronized (mCameraLock) {
            // Disable callbacks from Camera API
            if (mCamera != null) {
                // Callbacks are removed before stopping the preview so no frame arrives while the
                // camera is torn down.
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
                isCameraPreviewing = false;
            }
            mCameraId = -1;
        }
        
        // Release internal objects on GL thread
        mGLSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Releasing renderer");
                // cleans up the buffers
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                GLES20.glFinish();
                // The filter object stays in mFilter after release. createRendererOnGLThread
                // re-initialises it when isInitialized reports false on the next start.
                if (mFilter != null) {
                    mFilter.release();
                }
                if (mRenderer != null) {
                    mRenderer.stop();
                    mRenderer = null;
                }
            }
        });
        // Release auto-focus handler
        mAutoFocusHandler = null;
    }

    /**
     * Asks the camera to focus if one is still open. A RuntimeException from autoFocus schedules
     * another attempt 3000 ms later.
     */
    private class AutoFocusRequestRunnable implements Runnable {

        @Override
        public void run() {
            if (mCamera != null) {
                Log.d(TAG, "Requesting auto-focus");
                try {
                    // Request an auto-focus. Watch the callback.
                    mCamera.autoFocus(mAutoFocusCallback);
                } catch (RuntimeException e) {
                    Log.w(TAG, "Autofocus failed. Has onSurfaceCreated() been called before?");
                    requestAutoFocus(3000L);
                }
            }
        }
    }

    /**
     * Request an auto-focus to be done in {@code delay} milliseconds.
     */
    private void requestAutoFocus(long delay) {
        // With a non-positive delay the request runs at once on the calling thread; otherwise it
        // is posted to the handler. Nothing happens once the handler is null.
        synchronized (this) {
            if (mAutoFocusHandler != null) {
                final Runnable r = new AutoFocusRequestRunnable();
                if (delay > 0) {
                    mAutoFocusHandler.postDelayed(r, delay);
                } else {
                    r.run();
                }
            }
        }
    }

    /**
     * On success the focus mode is changed for video and the loop ends. On failure another request
     * is posted after 3000 ms, repeating until focus succeeds or stopCamera clears the handler.
     */
    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override 
        public void onAutoFocus(boolean success, Camera camera) {
            Log.d(TAG, "Auto-focus: " + success);
            if (success) {
                CameraConfiguration.chooseFocusModeForVideo(camera);
            } else {
                requestAutoFocus(3000L);
            }
        }
    };

    /**
     * Called immediately after {@link #startCamera(Camera)} and
     * {@link #onSurfaceCreated(GL10, EGLConfig)}
     */
    private void createRendererOnGLThread(final Camera camera) {
        // Called from both startCamera and onSurfaceCreated; whichever runs second finds both a
        // context and a camera. It returns early when the queue event runs with no current EGL
        // context.
        mGLSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Requires a current EGL context
                EGL10 egl = (EGL10) EGLContext.getEGL();
                EGLContext eglContext = egl.eglGetCurrentContext();
                if (eglContext.equals(EGL10.EGL_NO_CONTEXT)) {
                    Log.w(TAG, "Can't create renderer yet. No EGL context available.");
                    return;
                }
                // A null camera means the surface appeared before startCamera. Only the filter is
                // initialised then, and renderer creation waits for startCamera.
                if (camera != null) {
                    if (mRenderer != null) {
                        // The old renderer is stopped before replacement so its textures and
                        // SurfaceTexture are released, for example when the surface is recreated.
                        mRenderer.stop();
                    }
                    mRenderer = createRenderer(camera);
                }
                if (mFilter != null && ! mFilter.isInitialized()) {
                    mFilter.init();
                }
                // For the PreviewCallback path, start adds callback buffers and registers for
                // frames. The SurfaceTexture path already receives frames from its constructor.
                if (isCameraPreviewing) {
                    mRenderer.start(camera);
                }
            }
        });
    }

    /**
     * Prefers the SurfaceTexture path when the OES extension is present. An IOException from
     * attaching the preview texture falls back to the PreviewCallback path.
     */
    private InternalRenderer createRenderer(Camera camera) {
        InternalRenderer renderer = null;
        if (GLExternalOESFilter.isSupported()) {
            try {
                Log.i(TAG, "Render mode: SurfaceTexture");
                renderer = new SurfaceTextureRenderer(camera);
            } catch (IOException e) {
                Log.w(TAG, "Could not create Surface Texture. Fallback to preview mode...");
                renderer = null;
            }
        }
        if (renderer == null) {
            Log.i(TAG, "Render mode: PreviewCallback");
            renderer = new PreviewRenderer(camera);
        }
        return renderer;
    }

    /**
     * Takes a screenshot as a Bitmap and invokes {@code listener} when completed.
     * 
     * @param reuseBitmap if not null and the same size as the view, this Bitmap will be reused to store
     *      the screenshot.
     */
    public void takeScreenshot(final ScreenshotListener listener, final Bitmap reuseBitmap) {
        // Runs on the GL thread at the next frame, so the listener is called on that thread.
        // Failure code 1 is reported when no renderer or filter exists yet.
        queueDrawingOperation(new Runnable() {
            @Override
            public void run() {
                if (mRenderer == null || mFilter == null) {
                    listener.screenshotFailed(1);
                } else {
                    // The screenshot uses the current display size and renders one extra frame
                    // into an offscreen image instead of reading the screen.
                    int width = mOutputDisplay.getWidth();
                    int height = mOutputDisplay.getHeight();
                    GLImage image = GLImage.allocateDirect(width, height,
                            GLImage.GL_STREAM_READ);
                    mRenderer.render(mFilter, image);
                    Bitmap screenshot = reuseBitmap;
                    // The supplied bitmap is reused only when its width and height both match;
                    // otherwise a new ARGB_8888 bitmap is created.
                    if (screenshot == null || screenshot.getWidth() != width || screenshot.getHeight() != height) {
                        screenshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    }
                    image.read(screenshot);
                    image.release();
                    listener.screenshotTaken(screenshot);
                }
            }
        });
    }
    
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.i(TAG, "Surface created");
        // Renderer needs a context. So instantiate it here.
        createRendererOnGLThread(mCamera);
        // Set the background clear color to black.
        // Buffers will be cleaned with this color,
        // resulting in black borders to the video when the aspect ratios are different. 
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        Log.i(TAG, "GL_RENDERER: " + GLES20.glGetString(GLES20.GL_RENDERER));
        Log.i(TAG, "GL_VENDOR: " + GLES20.glGetString(GLES20.GL_VENDOR));
        Log.i(TAG, "GL_VERSION: " + GLES20.glGetString(GLES20.GL_VERSION));
        Log.i(TAG, "Float textures: " + (GLHelper.isFloatTextureSupported() ? "y" : "n"));
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.i(TAG, "Surface changed");
        // The viewport always covers the whole surface; aspect-ratio fitting is done through
        // texture coordinates, not the viewport.
        GLES20.glViewport(0, 0, width, height);
        mOutputDisplay.set(width, height);
        // A new view size changes the crop or fit, so coordinates must be recomputed.
        mCoordinatesChanged = true;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        mFps.newFrame();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Run all pending operations
        synchronized (mRunOnDrawQueue) {
            // The queue lock is held while each operation runs, so other threads that queue work
            // wait until the whole batch finishes.
            while ( ! mRunOnDrawQueue.isEmpty()) {
                mRunOnDrawQueue.poll().run();
            }
        }
        // Nothing is drawn until a renderer exists and the filter has been initialised by a queued
        // swap or by createRendererOnGLThread.
        if (mRenderer != null && mFilter != null && mFilter.isInitialized()) {
            mRenderer.render(mFilter, mOutputDisplay);
        }
    }

    /**
     * Ignores errors (and crashes!) from the surface not being ready yet.
     */
    private void requestRender() {
        // A NullPointerException here is swallowed because it is treated as a surface that is not
        // ready or already destroyed.
        try {
            mGLSurfaceView.requestRender();
        } catch (NullPointerException e) {
            // Surface destroyed or not ready yet.
        }
    }

    private void queueDrawingOperation(Runnable runnable) {
        synchronized (mRunOnDrawQueue) {
            mRunOnDrawQueue.add(runnable);
        }
    }
    
    /**
     * Only single-input filters are supported. Any other filter throws IllegalArgumentException on
     * the GL thread during a draw.
     */
    private void executeFilter(GLFilter filter, GLImageInput input, GLImageOutput output) {
        if (filter instanceof GLSingleInputFilter) {
            GLSingleInputFilter singleInputFilter = (GLSingleInputFilter)filter;
            singleInputFilter.execute(input, output);
        } else {
            throw new IllegalArgumentException("filter must be a GLSingleInputFilter");
        }
    }

    /**
     * A renderer is created on the GL thread. start runs when the preview is active, render runs
     * once per frame on the GL thread, and stop releases its GL resources.
     */
    private interface InternalRenderer {
        void start(Camera camera);
        boolean isStopped();
        void stop();
        void render(GLFilter filter, GLImageOutput output);
    }

    /** @see android.graphics.SurfaceTexture */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private class SurfaceTextureRenderer implements InternalRenderer, SurfaceTexture.OnFrameAvailableListener {

        private SurfaceTexture mSurfaceTexture;
        private GLExternalOESFilter mSurfaceFilter;
        private float[] mMatrix = new float [16];
        private boolean mIsStopped = false;

        /**
         * Its texture is the target the SurfaceTexture writes camera frames into. The constructor
         * runs inside a GL-thread event, so a context exists when the field is created.
         */
        private GLImageOES mImageOES = new GLImageOES();
        /**
         * Intermediate RGBA image at display size. It holds the rotated and cropped frame that the
         * user filter reads.
         */
        private GLImage mImage;
        
        public SurfaceTextureRenderer(Camera camera) throws IOException {
            mSurfaceTexture = new SurfaceTexture(mImageOES.getTexture());
            mSurfaceTexture.setOnFrameAvailableListener(this);
            // Can throw IOException, which createRenderer catches to fall back to the
            // PreviewCallback path.
            camera.setPreviewTexture(mSurfaceTexture);
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            stop();
        }

        @Override
        public boolean isStopped() {
            return mIsStopped;
        }

        @Override
        public void start(Camera camera) {}

        @Override
        public synchronized void stop() {
            mIsStopped = true;
            if (mSurfaceTexture != null) {
                mSurfaceTexture.setOnFrameAvailableListener(null);
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }
            if (mSurfaceFilter != null) {
                mSurfaceFilter.release();
            }
            if (mImage != null) {
                mImage.release();
            }
            if (mImageOES != null) {
                mImageOES.release();
            }
        }

        @Override
        public synchronized void render(GLFilter filter, GLImageOutput output) {
            if ( ! isStopped()) {
                // Latches the newest camera frame into the OES texture; this must happen on the GL
                // thread, before the texture is sampled.
                mSurfaceTexture.updateTexImage();
                mSurfaceTexture.getTransformMatrix(mMatrix);

                if (mSurfaceFilter == null) {
                    mSurfaceFilter = new GLExternalOESFilter();
                    mSurfaceFilter.init();
                }
                
                int width = mOutputDisplay.getWidth();
                int height = mOutputDisplay.getHeight();
                // The intermediate image is reallocated whenever the display size changes, for
                // example after rotation.
                if (mImage == null || mImage.getWidth() != width || mImage.getHeight() != height) {
                    if (mImage != null) {
                        mImage.release();
                    }
                    mImage = GLImage.allocate(width, height);
                }

                if (mCoordinatesChanged) {
                    synchronized (mCameraLock) {
                        if (mCamera != null) {
                            mSurfaceFilter.setTexCoordFromCamera(getContext(), mCamera, mCameraId, width, height, mScaleType);
                        }
                        // The flag is cleared even when no camera is open; a later startCamera
                        // sets it again.
                        mCoordinatesChanged = false;
                    }
                }

                // There are two passes: the OES texture goes to mImage with rotation, crop and
                // vertical flip, then the user filter draws mImage to the output.
                mSurfaceFilter.execute(mImageOES, mImage);
                executeFilter(filter, mImage, output);
            }
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // Each new camera frame asks for a redraw, and the redraw calls updateTexImage.
            requestRender();
        }

    }

    /** @see android.hardware.Camera#setPreviewCallbackWithBuffer(Camera.PreviewCallback) */
    private class PreviewRenderer implements InternalRenderer, Camera.PreviewCallback {

        private boolean mIsStopped = false;

        /**
         * Rotates and crops the uploaded preview image to display size. It is created lazily on
         * the first render so the context is current.
         */
        private GLRotationFilter mPreFilter;

        private GLImage mImage;

        /**
         * A heap buffer holding width * height * 4 RGBA bytes. Its backing array receives the NV21
         * decode before upload to mImagePreview.
         */
        private ByteBuffer mImageBuffer;
        private GLImage mImagePreview;
        /**
         * With two callback buffers the camera can fill one while the other waits to be decoded on
         * the GL thread.
         */
        private static final int NUM_BUFFERS = 2;

        public PreviewRenderer(Camera camera) {}
        
        @Override
        public boolean isStopped() {
            return mIsStopped;
        }

        @Override
        public void start(Camera camera) {
            // Buffers must be added before registering the callback, because with
            // setPreviewCallbackWithBuffer the camera only delivers frames into added buffers.
            initBuffers(camera);
            camera.setPreviewCallbackWithBuffer(this);
        }

        @Override
        public synchronized void stop() {
            mIsStopped = true;
            if (mPreFilter != null) {
                mPreFilter.release();
            }
            if (mImage != null) {
                mImage.release();
            }
            mPreFilter = null;
            mImage = null;
            releaseBuffers();
        }

        @Override
        public synchronized void render(GLFilter filter, GLImageOutput output) {
            if ( ! isStopped()) {
                if (mPreFilter == null) {
                    mPreFilter = new GLRotationFilter();
                    mPreFilter.init();
                }
                // The intermediate image is resized to match the display, as in the SurfaceTexture
                // path.
                if ( ! SizeUtil.isSizeEqual(mImage, mOutputDisplay)) {
                    if (mImage != null) {
                        mImage.release();
                    }
                    mImage = GLImage.allocate(mOutputDisplay.getWidth(), mOutputDisplay.getHeight());
                }
                if (mCoordinatesChanged) {
                    synchronized (mCameraLock) {
                        if (mCamera != null) {
                            mPreFilter.setTexCoordFromCamera(getContext(), mCamera, mCameraId, mOutputDisplay.getWidth(), mOutputDisplay.getHeight(), mScaleType);
                        }
                        mCoordinatesChanged = false;
                    }
                }

                // Nothing is drawn until the first preview frame has been decoded and uploaded.
                if (mImagePreview != null) {
                    mPreFilter.execute(mImagePreview, mImage);
                    executeFilter(filter, mImage, output);
                }

            }
        }
        
        private void initBuffers(Camera camera) {
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            int imageFormat = camera.getParameters().getPreviewFormat();
            int bitsPerPixel = ImageFormat.getBitsPerPixel(imageFormat);
            // The 1f factor makes the arithmetic floating point, and ceil rounds partial bytes up.
            // For example, 640x480 NV21 at 12 bits per pixel gives 640 * 480 * 12 / 8 = 460800
            // bytes.
            int imageSize = (int) Math.ceil(1f * previewSize.width * previewSize.height * bitsPerPixel / Byte.SIZE);
            for (int i = 0; i < NUM_BUFFERS; i++) {
                camera.addCallbackBuffer(new byte[imageSize]);
            }
        }

        @Override
        public void onPreviewFrame(final byte[] data, final Camera camera) {
            // The preview size is read on the callback's thread and captured as finals for the
            // queued decode.
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            final int width = previewSize.width;
            final int height = previewSize.height;
            
            // Decoding runs on the GL thread because mImagePreview is a texture. The data array is
            // returned to the camera only after decoding, so the camera cannot overwrite it
            // mid-decode.
            queueDrawingOperation(new Runnable() {
                @Override
                public void run() {
                    // A change in preview size replaces both buffers. For example, 640x480 gives a
                    // 1228800-byte RGBA buffer.
                    if (mImagePreview == null || mImagePreview.getWidth() != width || mImagePreview.getHeight() != height) {
                        releaseBuffers();
                        mImageBuffer = ByteBuffer.allocate(width * 4 * height);
                        mImagePreview = GLImage.allocateDirect(width, height, GLImage.GL_DYNAMIC_DRAW);
                    }
                    NV21Decoder.toRgbaOpenGL(data, width, height, mImageBuffer.array());
                    mImagePreview.write(mImageBuffer);
                    // Send the buffer back to the camera so it can reuse it for the next preview
                    camera.addCallbackBuffer(data);
                }
            });

            // Each frame wakes the GL thread so the queued decode and the render happen in the
            // same onDrawFrame.
            requestRender();
        }

        /**
         * Called from stop and on preview size changes, both on the GL thread, because releasing
         * mImagePreview frees a GL texture.
         */
        private void releaseBuffers() {
            mImageBuffer = null;
            if (mImagePreview != null) {
                mImagePreview.release();
                mImagePreview = null;
            }
        }
    }

}
