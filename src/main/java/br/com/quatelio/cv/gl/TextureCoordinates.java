package br.com.quatelio.cv.gl;

import android.view.Surface;

/**
 * Texture coordinates for the full-output quad (vertices bottom-left, bottom-right, top-left,
 * top-right) that show a camera image upright, mirrored for front cameras and scaled by a
 * {@link ScaleType}. They are recomputed only when an input changes.
 */
public class TextureCoordinates {
    private final float[] mCoordinates = new float[8];
    private final int[] mInputs = new int[7];
    private ScaleType mScaleType;
    private boolean mDirty;

    /**
     * @param imageWidth   camera image width in display orientation
     * @param imageHeight  camera image height in display orientation
     * @param camRotation  sensor orientation in degrees
     * @param rotation     display rotation, a Surface.ROTATION_* constant
     * @param flipped      true for a mirrored (front) camera
     */
    public void set(int imageWidth, int imageHeight, int screenWidth, int screenHeight,
                    int camRotation, int rotation, boolean flipped, ScaleType scaleType) {
        int[] inputs = {imageWidth, imageHeight, screenWidth, screenHeight, camRotation, rotation, flipped ? 1 : 0};
        if (!mDirty && scaleType == mScaleType && java.util.Arrays.equals(inputs, mInputs)) {
            return;
        }
        System.arraycopy(inputs, 0, mInputs, 0, inputs.length);
        mScaleType = scaleType;
        mDirty = true;

        // Half extents of the visible part of the image, in texture units.
        float hx = 0.5f, hy = 0.5f;
        if (scaleType == ScaleType.CENTER_CROP && imageHeight > 0 && screenHeight > 0) {
            float imageRatio = imageWidth / (float) imageHeight;
            float screenRatio = screenWidth / (float) screenHeight;
            if (imageRatio > screenRatio) {
                hx *= screenRatio / imageRatio;
            } else {
                hy *= imageRatio / screenRatio;
            }
        }

        int degrees = 90 * (rotation == Surface.ROTATION_90 ? 1 : rotation == Surface.ROTATION_180 ? 2
                : rotation == Surface.ROTATION_270 ? 3 : 0);
        int angle = flipped ? (360 - (camRotation + degrees) % 360) % 360 : (camRotation - degrees + 360) % 360;
        double rad = Math.toRadians(angle);
        float cos = (float) Math.round(Math.cos(rad)), sin = (float) Math.round(Math.sin(rad));

        for (int i = 0; i < 4; i++) {
            float x = (i % 2 == 0 ? -hx : hx);
            float y = (i < 2 ? -hy : hy);
            if (flipped) {
                x = -x;
            }
            // Rotating the texture coordinates counter-clockwise turns the image clockwise.
            mCoordinates[2 * i] = 0.5f + cos * x - sin * y;
            mCoordinates[2 * i + 1] = 0.5f + sin * x + cos * y;
        }
    }

    public boolean isDirty() {
        return mDirty;
    }

    /**
     * Returns the coordinates (the same array on every call) and clears the dirty flag.
     */
    public float[] get() {
        mDirty = false;
        return mCoordinates;
    }
}
