/*
 * Detects straight lines in one input image and draws them over it. execute hands the source to
 * the Hough detector at index 0, which returns a list of HoughLine and is also given mCannyOutput
 * as a second image. The line generator at index 1 draws that list into mLinesOutput, and the
 * screen blend at index 2 then merges the source, mCannyOutput and mLinesOutput into dst in two
 * passes. The three intermediate images belong to this group, are sized in onOutputSizeChanged and
 * freed in release, so onOutputSizeChanged has to have run before execute.
 */
package br.com.quatelio.cv.gl.filter;

import br.com.quatelio.cv.gl.GLImage;
import br.com.quatelio.cv.gl.GLImageInput;
import br.com.quatelio.cv.gl.GLImageOutput;
import br.com.quatelio.cv.gl.GLRealTimeFilter;
import br.com.quatelio.cv.gl.filter.blend.GLBlendFilter;
import br.com.quatelio.cv.gl.filter.blend.GLScreenBlendFilter;
import br.com.quatelio.cv.gl.filter.draw.GLLineGenerator;
import br.com.quatelio.cv.gl.filter.features.GLHoughLineDetector;
import br.com.quatelio.cv.gl.filter.features.HoughLine;

import java.util.List;

public class GLHoughLineFilter extends GLSingleInputFilterGroup implements GLRealTimeFilter {

  private GLImage mCannyOutput;
  private GLImage mLinesOutput;
  private GLImage mBlendOutput;

  public GLHoughLineFilter() {
    GLHoughLineDetector houghLineDetector = new GLHoughLineDetector();
    houghLineDetector.setShouldNormalizeOutput(true);
    // Both constructors add the detector, line generator and blend in this order; execute and the
    // real-time methods fetch them by indexes 0, 1 and 2, so inserting a filter here shifts those
    // indexes.
    addFilter(houghLineDetector);
    addFilter(new GLLineGenerator());
    addFilter(new GLScreenBlendFilter());
  }

  public GLHoughLineFilter(float lowerThreshold, float upperThreshold, float blurSize,
                           float linePixelThreshold) {
    GLHoughLineDetector houghLineDetector =
            new GLHoughLineDetector(lowerThreshold, upperThreshold, blurSize, linePixelThreshold);
    houghLineDetector.setShouldNormalizeOutput(true);
    addFilter(houghLineDetector);
    addFilter(new GLLineGenerator());
    addFilter(new GLScreenBlendFilter());
  }

  @Override
  public void release() {
    // The stages are released through the group first; the fields are then nulled so a repeated
    // release skips the images.
    super.release();
    if (mCannyOutput != null) mCannyOutput.release();
    if (mLinesOutput != null) mLinesOutput.release();
    if (mBlendOutput != null) mBlendOutput.release();
    mBlendOutput = null;
    mLinesOutput = null;
    mCannyOutput = null;
  }

  @Override
  public void setRealTime(boolean realTime) {
    // Real-time mode lives only on the detector; the group keeps no flag of its own.
    GLHoughLineDetector houghLineDetector = getFilter(0, GLHoughLineDetector.class);
    houghLineDetector.setRealTime(realTime);
  }

  @Override
  public boolean isRealTime() {
    GLHoughLineDetector houghLineDetector = getFilter(0, GLHoughLineDetector.class);
    return houghLineDetector.isRealTime();
  }

  @Override
  public void onOutputSizeChanged(int width, int height) {
    super.onOutputSizeChanged(width, height);
    // All three intermediates take the output size, since each is drawn into or blended at that
    // size.
    mCannyOutput = GLUtil.recreateImage(mCannyOutput, width, height, 0);
    mLinesOutput = GLUtil.recreateImage(mLinesOutput, width, height, 0);
    mBlendOutput = GLUtil.recreateImage(mBlendOutput, width, height, 0);
  }

  @Override
  public void execute(GLImageInput src, GLImageOutput dst, Object... params) {
    checkOutputSize(dst);
    GLHoughLineDetector houghLineDetector = (GLHoughLineDetector) getFilter(0);
    List<HoughLine> lines = houghLineDetector.extractFeatures(src, mCannyOutput);
    GLLineGenerator lineGenerator = (GLLineGenerator) getFilter(1);
    // The lines must be set before execute, which draws them with no input image.
    lineGenerator.setLines(lines);
    lineGenerator.execute((GLImageInput) null, mLinesOutput);
    GLBlendFilter screenBlend = (GLBlendFilter) getFilter(2);
    // The first pass blends the source with mCannyOutput into mBlendOutput; the second blends that
    // result with the drawn lines into dst.
    screenBlend.execute(src, mCannyOutput, mBlendOutput);
    screenBlend.execute(mBlendOutput, mLinesOutput, dst);
  }
}
