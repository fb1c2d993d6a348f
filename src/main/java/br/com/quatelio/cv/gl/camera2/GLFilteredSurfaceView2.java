/*
 * Hosts a GLFilteredRenderer2 on a GLSurfaceView and passes the filter, scale type, FPS listener,
 * camera switching and screenshot calls to it. The renderer is built first because its constructor
 * takes this view. On resume the GL thread restarts before the renderer starts its camera
 * background thread. On pause the renderer closes the camera and stops that thread before the GL
 * thread pauses. The surface callbacks only call through to GLSurfaceView.
 */
package br.com.quatelio.cv.gl.camera2;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import br.com.quatelio.cv.gl.GLHelper;
import br.com.quatelio.cv.gl.ScaleType;
import br.com.quatelio.cv.gl.ScreenshotListener;
import br.com.quatelio.cv.gl.filter.GLFilter;
import br.com.quatelio.cv.util.FpsCalculator;

public class GLFilteredSurfaceView2 extends GLSurfaceView {

    private GLFilteredRenderer2 mRenderer;

    public GLFilteredSurfaceView2(Context context) {
        super(context);
        init();
    }

    public GLFilteredSurfaceView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Its constructor also reads the camera id list and picks the default camera.
        mRenderer = new GLFilteredRenderer2(this);

        // The GL version must be set before setRenderer starts the GL thread.
        setEGLContextClientVersion(GLHelper.glVersion());
        setRenderer(mRenderer);
        // Redraws happen when the renderer requests them, normally once per camera frame.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        super.surfaceChanged(holder, format, w, h);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the handler thread that later camera callbacks run on.
        mRenderer.onResume();
    }

    @Override
    public void onPause() {
        // Runs first so the renderer stops drawing, drops queued work and closes the camera while
        // the GL thread still runs.
        mRenderer.onPause();
        super.onPause();
    }

    public GLFilteredRenderer2 getRenderer() {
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

    public void switchCamera(String cameraId) {
        // Reopens only when a camera device is open; otherwise the id is used at the next open.
        mRenderer.switchCamera(cameraId);
    }

    public void switchCameraNext() {
        // Cycles through the camera ids in the order the system lists them.
        mRenderer.switchCameraNext();
    }

    public String getCameraId() {
        return mRenderer.getCameraId();
    }

    public int getNumCameras() {
        return mRenderer.getNumCameras();
    }

    /**
     * Takes a screenshot of the contents that are displayed to the screen.
     * If reuseBitmap is set, a direct
     * reference will be given (using {@link ScreenshotListener#screenshotTaken(android.graphics.Bitmap)}
     * but the same Bitmap instance will be reused among screenshots if they have the same
     * dimensions.
     */
    public void takeScreenshot(ScreenshotListener listener, Bitmap reuseBitmap) {
        // The request is queued and completes on the GL thread at a later drawn frame.
        mRenderer.takeScreenshot(listener, reuseBitmap);
    }
}
