package br.com.quatelio.cv.gl;

/**
 * A render target of known size.
 */
public interface GLImageOutput {
    int getWidth();

    int getHeight();

    /**
     * Makes this the current render target and sets the viewport to its size.
     */
    void bindOutput();
}
