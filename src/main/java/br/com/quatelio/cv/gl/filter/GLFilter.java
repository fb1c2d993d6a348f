package br.com.quatelio.cv.gl.filter;

import br.com.quatelio.cv.gl.GLImageInput;
import br.com.quatelio.cv.gl.GLImageOutput;

/**
 * A GL image operation. init, execute and release must run on the thread of the GL context.
 */
public interface GLFilter {
    boolean init();

    boolean isInitialized();

    void release();

    /**
     * Called before an execute whose output size differs from the previous one.
     */
    void onOutputSizeChanged(int newWidth, int newHeight);

    void execute(GLImageInput[] inputs, GLImageOutput output, Object... extras);
}
