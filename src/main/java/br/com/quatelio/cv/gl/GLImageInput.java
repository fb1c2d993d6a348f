package br.com.quatelio.cv.gl;

/**
 * An image that a filter can sample: a GL texture of known size.
 */
public interface GLImageInput {
    int getWidth();

    int getHeight();

    int getTexture();

    /**
     * Reads the image back as RGBA bytes (4 per pixel), rows in GL order.
     */
    void read(byte[] output);
}
