/*
 * Finds the four edges of a centered rectangle in each grayscale frame on a GL background thread
 * and posts the result to a Handler. execute builds a target rectangle from the aspect ratio and
 * margin, cuts a narrow strip across each of its four sides and passes each strip to linesAt.
 * linesAt crops the strip, uploads it, downscales it by the sampling factor and runs that side's
 * Hough line detector. The detected lines are mapped back to full-frame coordinates and handed to
 * one shared HoughRectFinder, whose result is sent as WHAT_RESULT. initGL must run before execute,
 * because it creates the detectors and the copy filter that linesAt uses.
 */
package br.com.quatelio.cv.thread.rect;

import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import br.com.quatelio.cv.gl.AxisY;
import br.com.quatelio.cv.gl.GLImage;
import br.com.quatelio.cv.gl.filter.GLSingleInputFilterInstance;
import br.com.quatelio.cv.gl.filter.GLUtil;
import br.com.quatelio.cv.gl.filter.features.GLHoughLineDetector;
import br.com.quatelio.cv.gl.filter.features.HoughLine;
import br.com.quatelio.cv.math.LinearFunction;
import br.com.quatelio.cv.thread.GLBackgroundThread;
import br.com.quatelio.cv.thread.InputImage;
import br.com.quatelio.cv.util.FpsCalculator;

import java.util.ArrayList;
import java.util.List;

public class HoughRectDetectorThread extends GLBackgroundThread {

    /**
     * Message.what of every result; arg1 and arg2 carry the frame width and height, and obj
     * carries the HoughRect.
     */
    public final static int WHAT_RESULT = 0;
    
    private GLHoughLineDetector mHoughLeft;
    
    private GLHoughLineDetector mHoughTop;
    
    private GLHoughLineDetector mHoughRight;
    
    private GLHoughLineDetector mHoughBottom;
    
    private GLSingleInputFilterInstance mCopyFilter;
    
    /**
     * One crop scratch buffer for all four strips; it only grows, so it may be longer than the
     * current strip's w*h.
     */
    private byte[] mCroppedBuffer;
    
    private float mTargetAspectRatio = 1;
    
    /**
     * Fraction of the frame width and height left empty on each side before the aspect-ratio fit;
     * 0.05 keeps 90% of each dimension.
     */
    private float mMargin = 0.05f;
    
    /**
     * Divisor for the detection images; line offsets are multiplied back by it in linesAt. The
     * thresholds in initGL read it once, so a later setSampling changes image sizes but not
     * thresholds.
     */
    private float mSampling = initialSampling();
    
    /**
     * Per-side detector outputs, reused every frame and passed to the finder; left and right come
     * from the vertical strips, top and bottom from the horizontal ones.
     */
    private List<HoughLine> mLeft = new ArrayList<HoughLine>();
    
    private List<HoughLine> mTop = new ArrayList<HoughLine>();
    
    private List<HoughLine> mBottom = new ArrayList<HoughLine>();
    
    private List<HoughLine> mRight = new ArrayList<HoughLine>();
    
    private Handler mHandler;
    
    /**
     * Left and right share the vertical pair of images and top and bottom share the horizontal
     * pair, which works because linesAt handles the strips one after another.
     */
    private GLImage mImageVertical;
    
    private GLImage mImageHorizontal;
    
    private GLImage mImageVerticalScaled;
    
    private GLImage mImageHorizontalScaled;

    /**
     * Holds smoothing state across frames; clear resets it.
     */
    private HoughRectFinder mFinder = new HoughRectFinder();
    
    private FpsCalculator mFPS;
    
    /**
     * Returns 2, or 3 below Ice Cream Sandwich, so those devices detect on smaller images.
     */
    static float initialSampling() {
        float value = 2;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            value *= 1.5f;
        return value;
    }
    
    public HoughRectDetectorThread(Handler handler) {
        this(handler, "RectDetector");
    }
    
    public HoughRectDetectorThread(Handler handler, String name) {
        super(name);
        mHandler = handler;
        mFPS = new FpsCalculator();
    }
    
    public float getTargetAspectRatio() {
        return mTargetAspectRatio;
    }
    
    public void setTargetAspectRatio(float targetAspectRatio) {
        mTargetAspectRatio = targetAspectRatio;
    }
    
    public float getMargin() {
        return mMargin;
    }
    
    public void setMargin(float margin) {
        mMargin = margin;
    }

    public void setSampling(float sampling) {
        mSampling = sampling;
    }
    
    public float getSampling() {
        return mSampling;
    }
    
    /**
     * Gives the same rectangle execute searches in for a w by h frame, so callers can draw it.
     */
    public Rect getTargetRect(int w, int h) {
        return buildTargetRect(mTargetAspectRatio, w, h, mMargin);
    }
    
    public void clear() {
        mFinder.clear();
    }
    
    @Override
    protected void initGL(int w, int h) {
        int diagonal = (int) Math.sqrt(w * w + h * h);
        
        // The blur grows with frame size: 640x480 has a diagonal of 800, giving sigma 4.
        float sigma = diagonal / 200.0f;
        
        // Thresholds match a line spanning 40% of the frame side in downscaled pixels; with width
        // 640 and sampling 2 that is a length of 128.
        float thresholdHorizontal = GLHoughLineDetector.thresholdForLength(w * 0.4f / mSampling);
        float thresholdVertical = GLHoughLineDetector.thresholdForLength(h * 0.4f / mSampling);

        // Each side gets its own detector instance; top and bottom differ from left and right only
        // in threshold.
        mHoughTop = new GLHoughLineDetector(0.1f, 0.4f, sigma, thresholdHorizontal);
        mHoughBottom = new GLHoughLineDetector(0.1f, 0.4f, sigma, thresholdHorizontal);
        mHoughLeft = new GLHoughLineDetector(0.1f, 0.4f, sigma, thresholdVertical);
        mHoughRight = new GLHoughLineDetector(0.1f, 0.4f, sigma, thresholdVertical);
        
        mCopyFilter = new GLSingleInputFilterInstance();
        
        initHorizontalFilter(mHoughTop, w, h);
        initHorizontalFilter(mHoughBottom, w, h);
        initVerticalFilter(mHoughLeft, w, h);
        initVerticalFilter(mHoughRight, w, h);
        mCopyFilter.init();
    }

    private void initVerticalFilter(GLHoughLineDetector filter, int w, int h) {
        filter.setMaxLines(20);
        filter.setRealTime(true);
        filter.init();
    }

    private void initHorizontalFilter(GLHoughLineDetector filter, int w, int h) {
        filter.setMaxLines(20);
        filter.setRealTime(true);
        filter.init();
    }

    @Override
    protected void releaseGL() {
        if (mHoughLeft != null)
            mHoughLeft.release();
        if (mHoughTop != null)
            mHoughTop.release();
        if (mHoughRight != null)
            mHoughRight.release();
        if (mHoughBottom != null)
            mHoughBottom.release();
        if (mCopyFilter != null)
            mCopyFilter.release();
        if (mImageHorizontal != null)
            mImageHorizontal.release();
        if (mImageVertical != null)
            mImageVertical.release();
        if (mImageHorizontalScaled != null)
            mImageHorizontalScaled.release();
        if (mImageVerticalScaled != null)
            mImageVerticalScaled.release();
        mImageHorizontalScaled = null;
        mImageVerticalScaled = null;
    }

    @Override
    protected void execute(InputImage image) {
        byte[] buffer = image.getGrayscaleBytes();
        int width = image.getWidth();
        int height = image.getHeight();
        
        mFPS.newFrame();
        
        Rect targetRect = buildTargetRect(mTargetAspectRatio, width, height, mMargin);
        
        // Strips are an eighth of the frame across the edge and as long as the target side along
        // it: 80x432 vertical and 432x60 horizontal for the 640x480 example below.
        int widthVertical = width / 8;
        int heightVertical = targetRect.height();
        int widthHorizontal = targetRect.width();
        int heightHorizontal = height / 8;
        
        mImageVertical = GLUtil.recreateImageGrayscale(mImageVertical, widthVertical, heightVertical);
        mImageHorizontal = GLUtil.recreateImageGrayscale(mImageHorizontal, widthHorizontal, heightHorizontal);
        // The scaled copies shrink by mSampling; an 80x432 strip at sampling 2 becomes 40x216.
        mImageVerticalScaled = GLUtil.recreateImage(mImageVerticalScaled, (int) (widthVertical / mSampling), (int) (heightVertical / mSampling), 0);
        mImageHorizontalScaled = GLUtil.recreateImage(mImageHorizontalScaled, (int) (widthHorizontal / mSampling), (int) (heightHorizontal / mSampling), 0);

        int x, y, w, h;
        
        w = widthVertical;
        h = heightVertical;
        // The left strip lies 10% of its width outside the target edge and 90% inside, clamped to
        // the frame: max(104 - 8, 0) = 96.
        x = Math.max(targetRect.left - (int) (widthVertical * (1 - 0.9f)), 0);
        y = targetRect.top;
        linesAt(buffer, width, height, x, y, w, h, mHoughLeft, mImageVertical, mImageVerticalScaled, mLeft);
        
        w = widthHorizontal;
        h = heightHorizontal;
        x = targetRect.left;
        // The top strip starts 10% of its height above the edge: max(24 - 6, 0) = 18.
        y = Math.max(targetRect.top - (int) (heightHorizontal * (1 - 0.9f)), 0);
        linesAt(buffer, width, height, x, y, w, h, mHoughTop, mImageHorizontal, mImageHorizontalScaled, mTop);
        
        w = widthVertical;
        h = heightVertical;
        // The right strip mirrors the left, with 90% inside and clamped so it ends at the frame
        // edge: min(536 - 72, 560) = 464.
        x = Math.min(targetRect.right - (int) (widthVertical * 0.9f), width - widthVertical);
        y = targetRect.top;
        linesAt(buffer, width, height, x, y, w, h, mHoughRight, mImageVertical, mImageVerticalScaled, mRight);

        w = widthHorizontal;
        h = heightHorizontal;
        x = targetRect.left;
        // The bottom strip is clamped the same way: min(456 - 54, 420) = 402.
        y = Math.min(targetRect.bottom - (int) (heightHorizontal * 0.9f), height - heightHorizontal);
        linesAt(buffer, width, height, x, y, w, h, mHoughBottom, mImageHorizontal, mImageHorizontalScaled, mBottom);
        
        // All four lists are now in full-frame coordinates, which the finder's angle tests and
        // corner intersections expect.
        HoughRect output = mFinder.find(width, height, targetRect, mLeft, mTop, mRight, mBottom);
        
        mHandler.sendMessage(Message.obtain(mHandler, WHAT_RESULT, width, height, output));
    }

    private void linesAt(byte[] fullImage, int imageWidth, int imageHeight,
            int x, int y, int w, int h, GLHoughLineDetector filter,
            GLImage intermediate1, GLImage intermediate2, List<HoughLine> output) {
        // The buffer is sized before cropping because the vertical and horizontal strips differ in
        // size.
        initBuffers(w, h);
        cropGrayscale(fullImage, mCroppedBuffer, x, y, w, h, imageWidth, imageHeight);
        intermediate1.write(mCroppedBuffer, AxisY.ANDROID);
        // The copy filter resamples the full-size strip into the smaller intermediate2, so
        // detection runs at reduced resolution.
        mCopyFilter.execute(intermediate1, intermediate2);
        filter.extractFeatures(intermediate2, null, output);
        for (HoughLine line : output) {
            // Scaling only the constant term rescales the line from downscaled to strip pixels,
            // since uniform scaling keeps the direction given by a and b; translating by (x, y)
            // then places it in the frame.
            line.c *= mSampling;
            LinearFunction.translate(line, x, y);
        }
    }
    
    private void initBuffers(int w, int h) {
        if (mCroppedBuffer == null || mCroppedBuffer.length < w * h)
            mCroppedBuffer = new byte[w * h];
    }
    
    /**
     * Example: 640x480, margin 0.05, ratio 1 gives 576x432, narrowed to 432x432 because 1.333 > 1;
     * padding 104 and 24 yields Rect(104, 24, 536, 456).
     */
    private static Rect buildTargetRect(float targetAR, int maxWidth, int maxHeight, float margin) {
        int w = (int) (maxWidth * (1 - 2 * margin));
        int h = (int) (maxHeight * (1 - 2 * margin));
        
        float ar = w / (float) h;
        
        if (ar > targetAR) {
            w = (int) (h * targetAR);
        }
        else {
            h = (int) (w / targetAR);
        }
        
        int pw = (maxWidth - w) / 2;
        int ph = (maxHeight - h) / 2;
        
        return new Rect(pw, ph, maxWidth - pw, maxHeight - ph);
    }
    
    /**
     * Copies cropHeight rows of cropWidth bytes from a row-major frame of the given width; the
     * crop must lie inside the frame or System.arraycopy throws.
     */
    private static byte[] cropGrayscale(byte[] grayscaleImage,
            byte[] output, int x, int y, int cropWidth, int cropHeight,
            int width, int height) {
        
        for (int i = 0; i < cropHeight; ++i)
            System.arraycopy(grayscaleImage, (i + y) * width + x, output, i * cropWidth, cropWidth);
        
        return output;
    }
}
