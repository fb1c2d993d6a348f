/*
 * Shows the camera preview on a SurfaceView by joining two events that can arrive in either order:
 * the camera given through setCamera and the surface creation reported by the holder callback. The
 * preview starts when the second of the two arrives. It stops when the surface is destroyed or the
 * camera is cleared with null.
 */
package br.com.elnoza.integrador.account.access.depositocheque.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Superfície onde a câmera mostra a pré-visualização; a câmera é ligada por setCamera e a
 * pré-visualização começa assim que a superfície existe.
 */
public class BasicCameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String LOG_TAG = BasicCameraPreview.class.getSimpleName();

    private Camera mCamera;
    /**
     * True only between surfaceCreated and surfaceDestroyed; setCamera starts the preview only
     * while it is set, because setPreviewDisplay needs an existing surface.
     */
    private boolean mSurfaceCreated;

    public BasicCameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setCamera(Camera camera) {
        if (mCamera != null && camera == null) {
            mCamera.stopPreview();
        }
        mCamera = camera;
        if (mCamera != null && mSurfaceCreated) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Erro ao iniciar a pré-visualização", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceCreated = true;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceCreated = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
}
