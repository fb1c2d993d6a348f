package br.com.quatelio.cv.gl;

/**
 * Direction of the y axis of pixel data: ANDROID has row 0 at the top of the image, GL has row 0
 * at the bottom (the order in which GL stores texture rows).
 */
public enum AxisY {
    ANDROID,
    GL
}
