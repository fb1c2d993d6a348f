package br.com.quatelio.cv.gl.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.Size;

import br.com.quatelio.android.camera.CameraConfiguration;
import br.com.quatelio.android.camera.CameraConfiguration2;
import br.com.quatelio.android.camera.DisplayUtil;
import br.com.quatelio.cv.gl.ScaleType;
import br.com.quatelio.cv.gl.TextureCoordinates;
import br.com.quatelio.cv.gl.filter.GLSingleInputFilterInstance;

/**
 * GL filter that can set what is called
 * <code>Texture Coordinates</code>
 * related to the camera image in order
 * to give rotation, mirroring, scaling
 * and so on to the camera image
 * that is fed to the GPU.
 *
 * It also provides useful methods that
 * calculates the texture coordinates
 * automatically so that the image looks
 * as expected.
 * Check OpenGL documentation for further
 * details about <code>Texture Coordinates</code>.
 */
public class GLRotationFilter extends GLSingleInputFilterInstance {

    /**
     * Holds the last inputs given to setTexCoord, so the coordinates are only pushed again when it
     * reports them dirty.
     */
    private TextureCoordinates mCoordinates;
    /**
     * Scratch out-parameter for getPreviewSize, reused to avoid allocating on every call.
     */
    private int[] mPreviewSize;

    public GLRotationFilter() {
        mCoordinates = new TextureCoordinates();
        mPreviewSize = new int[2];
    }

    /**
     * Shader sources go to the superclass; texture coordinates are still managed here.
     */
    public GLRotationFilter(String vertex, String fragment) {
        super(vertex, fragment);
        mCoordinates = new TextureCoordinates();
        mPreviewSize = new int[2];
    }

    /**
     * Deprecated: Prefer using {@link #setTexCoordFromCamera(android.content.Context, android.hardware.Camera, int, int, int, ScaleType)}
     */
    @Deprecated
    public void setTexCoord(Context context, Camera camera, int cameraId,
                            int outWidth, int outHeight, ScaleType scaleType) {
        setTexCoordFromCamera(context, camera, cameraId, outWidth, outHeight, scaleType);
    }

    /**
     * Does the following:
     * <ol>
     * <li>Gets the <b>Camera size</b>;</li>
     * <li>Gets the display rotation;</li>
     * <li>Gets camera orientation;</li>
     * <li>Calls {@link #setTexCoord(int, int, int, int, int, int, boolean, ScaleType)}</li>
     * </ol>
     *
     * @param context the Context
     * @param camera the output camera; must be opened
     * @param cameraId the output camera id; must be opened
     * @param screenWidth the output screen width
     * @param screenHeight the output screen height
     * @param scaleType the desired scale type
     */
    public void setTexCoordFromCamera(Context context, Camera camera, int cameraId,
                                  int screenWidth, int screenHeight, ScaleType scaleType) {

        // Get camera image size
        CameraConfiguration.getPreviewSize(context, camera, cameraId, mPreviewSize);
        // Index 0 holds the width and index 1 the height.
        int imageWidth = mPreviewSize[0];
        int imageHeight = mPreviewSize[1];

        // One-element array used as an out-parameter for the mirroring flag.
        boolean[] flip = new boolean[1];
        int rotation = DisplayUtil.getDefaultDisplayRotation(context);
        int cameraRot = CameraConfiguration.getCameraOrientation(cameraId, flip);

        setTexCoord(
                imageWidth, imageHeight,
                screenWidth, screenHeight,
                cameraRot, rotation, flip[0], scaleType);
    }

    /**
     * Does the following:
     * <ol>
     * <li>Gets the display rotation;</li>
     * <li>Gets camera orientation;</li>
     * <li>Calls {@link #setTexCoord(int, int, int, int, int, int, boolean, ScaleType)}</li>
     * </ol>
     *
     * @param context the Context
     * @param imageSize the camera preview size
     * @param cameraId the output camera id; must be opened
     * @param screenWidth the output screen width
     * @param screenHeight the output screen height
     * @param scaleType the desired scale type
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setTexCoordFromCamera2(Context context, Size imageSize, String cameraId,
                                  int screenWidth, int screenHeight, ScaleType scaleType) {
        boolean[] flip = new boolean[1];
        int rotation = DisplayUtil.getDefaultDisplayRotation(context);
        int cameraRot = CameraConfiguration2.getCameraOrientation(context, cameraId, flip);

        // Final width depends on swapping dimensions
        boolean swapped = CameraConfiguration2.shouldSwapDimensions(rotation, cameraRot);

        // Dimensions are swapped when the display and camera rotations require it. For example, a
        // 1920x1080 preview becomes imageWidth 1080 and imageHeight 1920.
        int imageWidth;
        int imageHeight;

        if (swapped) {
            imageWidth = imageSize.getHeight();
            imageHeight = imageSize.getWidth();
        } else {
            imageWidth = imageSize.getWidth();
            imageHeight = imageSize.getHeight();
        }

        setTexCoord(imageWidth, imageHeight, screenWidth, screenHeight,
                cameraRot, rotation, flip[0], scaleType);
    }

    /**
     * Sets the texture coordinates buffer.
     *
     * @param imageWidth the camera image width
     * @param imageHeight the camera image height
     * @param screenWidth the screen/output image width
     * @param screenHeight the screen/output image height
     * @param camRotation the camera rotation
     * @param rotation the user screen rotation
     * @param flipped if camera is flipped when rotation is applied
     * @param scaleType the desired scale type
     */
    public void setTexCoord(int imageWidth, int imageHeight,
                          int screenWidth, int screenHeight, int camRotation, int rotation,
                          boolean flipped, ScaleType scaleType) {

        mCoordinates.set(imageWidth, imageHeight, screenWidth, screenHeight, camRotation,
                rotation, flipped, scaleType);

        // Nothing is uploaded unless set() left the coordinates dirty.
        if (mCoordinates.isDirty()) {
            setTexCoord(mCoordinates.get());
        }
    }
}
