package br.com.quatelio.cv.gl;

/**
 * How an image is fitted into the output: CENTER_CROP fills the output keeping the aspect ratio
 * and crops the excess; FIT_XY stretches the image to the output.
 */
public enum ScaleType {
    CENTER_CROP,
    FIT_XY
}
