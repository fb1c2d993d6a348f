/*
 * Flattens the background of a GL image. It blurs the image with a Gaussian whose radius scales
 * with the image size, then blends the original with the blurred copy through a divide filter.
 * mBlurred holds the blurred copy at output size.
 */
package br.com.quatelio.chequeocr2;

import br.com.quatelio.cv.gl.GLImage;
import br.com.quatelio.cv.gl.GLImageInput;
import br.com.quatelio.cv.gl.GLImageOutput;
import br.com.quatelio.cv.gl.filter.GLGaussianBlurFilter;
import br.com.quatelio.cv.gl.filter.GLSingleInputFilterGroup;
import br.com.quatelio.cv.gl.filter.GLUtil;
import br.com.quatelio.cv.gl.filter.blend.GLDivideFilter;

class GLBackgroundRemovalFilter extends GLSingleInputFilterGroup {
    private GLImage mBlurred;

    public GLBackgroundRemovalFilter(int w, int h, float invBlur) {
        super();
        final int maxSize = Math.max(w, h);
        // Radius shrinks as invBlur grows; 1200 x 800 with invBlur 40 gives 30.
        final float blurRadius = maxSize / invBlur;
        addFilter(new GLGaussianBlurFilter(blurRadius));
        addFilter(new GLDivideFilter());
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Keeps the intermediate the same size as the output, since execute writes the blur into
        // it.
        mBlurred = GLUtil.recreateImage(mBlurred, width, height, 0);
    }

    @Override
    public void execute(GLImageInput input, GLImageOutput output, Object... params) {
        checkOutputSize(output);
        getFilter(0, GLGaussianBlurFilter.class).execute(input, mBlurred);
        getFilter(1, GLDivideFilter.class).execute(input, mBlurred, output);
    }
}
