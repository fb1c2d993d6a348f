/*
 * Shows the preview of a legacy Camera through a GLFilteredRenderer, and passes the filter, scale
 * type, FPS listener and screenshot requests straight to that renderer. Frames are drawn only when
 * a render is requested, not continuously. The camera is opened before the GL thread resumes and
 * stopped before it pauses. mStarted records whether a camera was actually handed to the renderer,
 * so switchCamera reopens only while running.
 */
package br.com.quatelio.cv.gl.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import br.com.quatelio.android.camera.CameraConfiguration;
import br.com.quatelio.cv.gl.GLHelper;
import br.com.quatelio.cv.gl.ScaleType;
import br.com.quatelio.cv.gl.ScreenshotListener;
import br.com.quatelio.cv.gl.filter.GLFilter;
import br.com.quatelio.cv.util.FpsCalculator;

public class GLFilteredSurfaceView extends GLSurfaceView {

    private int mCameraId;
    private GLFilteredRenderer mRenderer;
    private Camera mCamera;
    private boolean mStarted;

    public GLFilteredSurfaceView(Context context) {
        super(context);
        init();
    }

    public GLFilteredSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setEGLContextClientVersion(GLHelper.glVersion());

        // Back camera until switchCamera picks another; the stored id is used by every later
        // startCamera.
        mCameraId = CameraConfiguration.getBackCameraId(); // default camera id

        mRenderer = new GLFilteredRenderer(this);
        setRenderer(mRenderer);
        // With RENDERMODE_WHEN_DIRTY a frame is drawn only after requestRender.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public GLFilteredRenderer getRenderer() {
        return mRenderer;
    }

    public GLFilter getFilter() {
        return mRenderer.getFilter();
    }

    public void setFilter(GLFilter filter) {
        mRenderer.setFilter(filter);
    }

    public ScaleType getScaleType() {
        return mRenderer.getScaleType();
    }

    public void setScaleType(ScaleType scaleType) {
        mRenderer.setScaleType(scaleType);
    }

    public FpsCalculator.Listener getFpsListener() {
        return mRenderer.getFpsListener();
    }

    public void setFpsListener(FpsCalculator.Listener fpsListener) {
        mRenderer.setFpsListener(fpsListener);
    }

    public float getFps() {
        return mRenderer.getFps();
    }

    @Override
    public void onResume() {
        // The camera is handed to the renderer before super.onResume restarts the GL thread.
        startCamera();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Runs before super.onPause, while the GL thread is still alive.
        stopCamera();
        super.onPause();
    }

    public void switchCamera(int cameraId) {
        mCameraId = cameraId;
        // When stopped, only the id changes and the next onResume opens that camera; when running,
        // the old camera is stopped and the new one started.
        if (mStarted) {
            stopCamera();
            startCamera();
        }
    }

    private void startCamera() {
        mCamera = CameraConfiguration.getCameraInstance(mCameraId);
        // getCameraInstance can give null; then the renderer gets no camera and mStarted stays
        // false, so a later switchCamera will not try to restart.
        if (mCamera != null) {
            mRenderer.startCamera(mCamera, mCameraId);
            mStarted = true;
        }
    }

    private void stopCamera() {
        // Called whether or not startCamera succeeded.
        mRenderer.stopCamera();
        mStarted = false;
    }

    /**
     * Takes a screenshot of the contents that are displayed to the screen.
     * If reuseBitmap is set, a direct
     * reference will be given (using {@link ScreenshotListener#screenshotTaken(android.graphics.Bitmap)}
     * but the same Bitmap instance will be reused among screenshots if they have the same
     * dimensions.
     */
    public void takeScreenshot(ScreenshotListener listener, Bitmap reuseBitmap) {
        // Only delegates; the renderer decides when and on which thread the listener is called.
        mRenderer.takeScreenshot(listener, reuseBitmap);
    }
}
