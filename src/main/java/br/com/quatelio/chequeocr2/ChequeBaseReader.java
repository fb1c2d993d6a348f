/*
 * Runs a GPU pipeline over one cheque image. allocate uploads the input into the original texture
 * and sizes the working textures to the output. rectify warps the four input corner points onto
 * the output rectangle and makes a grayscale copy. binarize removes the background, reads the
 * result back to pick a threshold from a central region, then thresholds on the GPU. The readAs
 * methods return the rectified, grayscale or binary stage as bytes or a Bitmap, optionally
 * cropped. Calls must run in this order: init, allocate, rectify, binarize, then reads. Subclasses
 * supply the thresholding strategy.
 */
package br.com.quatelio.chequeocr2;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Log;

import br.com.quatelio.cv.color.thresholding.Thresholding;
import br.com.quatelio.cv.gl.AxisY;
import br.com.quatelio.cv.gl.GLImage;
import br.com.quatelio.cv.gl.filter.GLGrayscaleFilter;
import br.com.quatelio.cv.gl.filter.GLThresholdFilter;
import br.com.quatelio.cv.gl.filter.GLUtil;
import br.com.quatelio.cv.gl.filter.GLWarpFilter;

import java.util.Arrays;

abstract class ChequeBaseReader {
    private static final String LOG_TAG = ChequeBaseReader.class.getSimpleName();

    static final int IMG_RECTIFIED = 0;
    static final int IMG_GRAYSCALE = 1;
    static final int IMG_BINARY = 2;

    private GLImage mOriginalImage;
    private GLImage mRectifiedImage;
    protected GLImage mGrayscaleImage;
    private GLImage mUniformizedImage;
    private GLImage mBinarizedImage;
    /**
     * Shared CPU buffer for one full RGBA readback of an output-sized image. binarize and the
     * grayscale byte reads use it, so it is valid only after allocate.
     */
    private byte[] mTempBytes;

    protected ChequeBaseOptions mOptions;

    private GLWarpFilter mWarpFilter = new GLWarpFilter();
    private GLBackgroundRemovalFilter mChequeBackgroundFilter = null;
    private GLGrayscaleFilter mGrayscaleFilter = new GLGrayscaleFilter();
    private GLThresholdFilter mThresholdFilter = new GLThresholdFilter(-1, false);
    /**
     * Assigned during field initialisation, before any subclass constructor body runs. A subclass
     * override therefore cannot rely on fields that its own constructor sets.
     */
    protected Thresholding mChequeThresholding = buildChequeThresholding();

    public void init(ChequeBaseOptions options) {
        mOptions = options;

        // Filters
        mChequeBackgroundFilter = new GLBackgroundRemovalFilter(options.outputWidth, options.outputHeight, 50);

        mWarpFilter.init();
        mChequeBackgroundFilter.init();
        mThresholdFilter.init();
        mGrayscaleFilter.init();
    }

    public void release() {
        mWarpFilter.release();
        mChequeBackgroundFilter.release();
        mThresholdFilter.release();
        mGrayscaleFilter.release();

        if (mOriginalImage != null) mOriginalImage.release();
        if (mRectifiedImage != null) mRectifiedImage.release();
        if (mGrayscaleImage != null) mGrayscaleImage.release();
        if (mUniformizedImage != null) mUniformizedImage.release();
        if (mBinarizedImage != null) mBinarizedImage.release();

        mTempBytes = null;
    }

    public void allocate(InputData image) {
        final int w = mOptions.outputWidth;
        final int h = mOptions.outputHeight;

        // recreateImage receives the previous texture, so repeated calls can reuse the textures.
        // Only the original texture follows the input size; the others follow the output size.
        mOriginalImage = GLUtil.recreateImage(mOriginalImage, image.getWidth(), image.getHeight(), GLImage.GL_DYNAMIC_DRAW);
        mRectifiedImage = GLUtil.recreateImage(mRectifiedImage, w, h, GLImage.GL_DYNAMIC_READ);
        mGrayscaleImage = GLUtil.recreateImage(mGrayscaleImage, w, h, GLImage.GL_DYNAMIC_READ);
        mUniformizedImage = GLUtil.recreateImage(mUniformizedImage, w, h, GLImage.GL_DYNAMIC_READ);
        mBinarizedImage = GLUtil.recreateImage(mBinarizedImage, w, h, GLImage.GL_DYNAMIC_READ);
        // The buffer only grows; a large enough buffer is kept. At 1368×592 it needs 3,239,424
        // bytes.
        if (mTempBytes == null || mTempBytes.length < w*4*h) mTempBytes = new byte[w*4*h];

        image.copyToGLImage(mOriginalImage);
    }

    public void rectify(InputData image, double angle) {
        final Rect outputRect = mOptions.outputRect;
        // The angle is in degrees. Beyond ±0.5° the four corners are rotated about their centroid
        // before the warp; smaller angles use the points unchanged.
        if (Math.abs(angle) > 0.5) {
            PointF[] pivot = image.getPoints();
            double cx = (pivot[0].x + pivot[1].x + pivot[2].x + pivot[3].x) / 4;
            double cy = (pivot[0].y + pivot[1].y + pivot[2].y + pivot[3].y) / 4;

            double rad = Math.PI*angle/180.0;
            double sin = Math.sin(rad);
            double cos = Math.cos(rad);

            PointF[] rotated = new PointF[] {
                    rotate(image.getPoints()[0], cx, cy, sin, cos),
                    rotate(image.getPoints()[1], cx, cy, sin, cos),
                    rotate(image.getPoints()[2], cx, cy, sin, cos),
                    rotate(image.getPoints()[3], cx, cy, sin, cos)
            };

            mWarpFilter.setHomography(mOriginalImage, mRectifiedImage, rotated, outputRect, AxisY.ANDROID);
        } else {
            mWarpFilter.setHomography(mOriginalImage, mRectifiedImage, image.getPoints(), outputRect, AxisY.ANDROID);
        }

        mWarpFilter.execute(mOriginalImage, mRectifiedImage);
        // The grayscale image that binarize consumes is produced only here, so binarize must
        // follow rectify.
        mGrayscaleFilter.execute(mRectifiedImage, mGrayscaleImage);
    }

    /**
     * Standard 2D rotation about (cx, cy). With sin = 1 and cos = 0 (90°), the point (cx+1, cy)
     * maps to (cx, cy+1).
     */
    private static PointF rotate(PointF pt, double cx, double cy, double sin, double cos) {
        double xNew = pt.x - cx;
        double yNew = pt.y - cy;

        double xRot = (xNew)*cos - (yNew)*sin;
        yNew = (xNew)*sin + (yNew)*cos;
        xNew = xRot;

        return new PointF((float)(xNew + cx), (float)(yNew + cy));
    }

    public void binarize(InputData inputData) {
        mChequeBackgroundFilter.execute(mGrayscaleImage, mUniformizedImage);
        mUniformizedImage.read(mTempBytes);

        // The threshold is computed over the centre only, skipping 10% of the width and 8% of the
        // height on each side. At 1368×592 this is x = 136, y = 47, 1096×498.
        final int rectX = (int) (mOptions.outputWidth * 0.1f);
        final int rectY = (int) (mOptions.outputHeight * 0.08f);
        final int rectWidth = mOptions.outputWidth - rectX*2;
        final int rectHeight = mOptions.outputHeight - rectY*2;

        // mTempBytes holds the full RGBA readback of the background-removed image, so the width
        // and height passed here are the full output size and the region selects within it.
        int threshold = mChequeThresholding.find(mTempBytes, mOptions.outputWidth, mOptions.outputHeight,4, 1, rectX, rectY, rectWidth, rectHeight);
        mThresholdFilter.setThreshold(threshold);
        mThresholdFilter.execute(mUniformizedImage, mBinarizedImage);
    }

    protected abstract Thresholding buildChequeThresholding();

    byte[] readAsBytes(int what, byte[] reusable) {
        final int[] borders = new int[4];
        Arrays.fill(borders, 0);
        return readAsBytes(what, reusable, borders);
    }

    byte[] readAsBytes(int what, byte[] reusable, int[] borders) {
        byte[] bytes;
        switch (what) {
            case IMG_RECTIFIED:
                bytes = readAsBytes(mRectifiedImage, GLES20.GL_RGBA, reusable, borders);
                break;
            case IMG_GRAYSCALE:
                bytes = readAsBytes(mGrayscaleImage, GLES20.GL_LUMINANCE, reusable, borders);
                break;
            case IMG_BINARY:
                bytes = readAsBytes(mBinarizedImage, GLES20.GL_LUMINANCE, reusable, borders);
                break;
            default:
                throw new IllegalArgumentException("Invalid type of image: " + what);
        }
        return bytes;
    }

    /**
     * borders are left, top, right, bottom. For example, {10, 5, 10, 5} on a 1368×592 image reads
     * a 1348×582 area starting at (10, 5). The method returns null if the stage image was never
     * allocated.
     */
    private byte[] readAsBytes(GLImage image, int format, byte[] reusable, int[] borders) {
        if (image == null) return null;

        if (format != GLES20.GL_RGBA && format != GLES20.GL_LUMINANCE) {
            throw new IllegalArgumentException("format must be GL_RGBA or GL_LUMINANCE");
        }

        final int areaX = borders[0];
        final int areaY = borders[1];
        final int areaWidth = image.getWidth() - borders[0] - borders[2];
        final int areaHeight = image.getHeight() - borders[1] - borders[3];
        final int bpp = (format == GLES20.GL_RGBA) ? 4 : 1;

        // Only the length is checked, so a larger array is accepted and filled from its start.
        // Callers must use the returned array, because a new one replaces a buffer that is too
        // small.
        if (reusable == null) {
            reusable = new byte[areaWidth * areaHeight * bpp];
        } else if (reusable.length < areaWidth * areaHeight * bpp) {
            Log.w(LOG_TAG, "Invalid reusable bytes");
            reusable = new byte[areaWidth * areaHeight * bpp];
        }

        if (format == GLES20.GL_RGBA) {
            image.read(reusable, AxisY.ANDROID, areaX, areaY, areaWidth, areaHeight);
        } else {
            // Luminance is read as RGBA into the full-size temp buffer, which any cropped area
            // fits, and then reduced to one byte per pixel.
            image.read(mTempBytes, AxisY.ANDROID, areaX, areaY, areaWidth, areaHeight);
            rgbaToGrayscale(mTempBytes, reusable, areaWidth, areaHeight);
        }
        return reusable;
    }

    // Takes the green channel of each RGBA pixel as the gray value
    private static void rgbaToGrayscale(byte[] rgba, byte[] grayscale, int width, int height) {
        // Pixel i takes byte 4i+1; for example, pixel 2 reads byte 9.
        int i = 0;
        int j = 1;
        final int count = width*height;
        while (i < count) {
            grayscale[i++] = rgba[j];
            j += 4;
        }
    }

    Bitmap readAsBitmap(int what, Bitmap reusable) {
        final int[] borders = new int[4];
        Arrays.fill(borders, 0);
        return readAsBitmap(what, reusable, borders);
    }

    Bitmap readAsBitmap(int what, Bitmap reusable, int[] borders) {
        Bitmap bmp;
        switch (what) {
            case IMG_RECTIFIED:
                bmp = readAsBitmap(mRectifiedImage, reusable, borders);
                break;
            case IMG_GRAYSCALE:
                bmp = readAsBitmap(mGrayscaleImage, reusable, borders);
                break;
            case IMG_BINARY:
                bmp = readAsBitmap(mBinarizedImage, reusable, borders);
                break;
            default:
                throw new IllegalArgumentException("Invalid type of image: " + what);
        }
        return bmp;
    }

    /**
     * Unlike the byte path, a reusable Bitmap must match the area exactly and be ARGB_8888;
     * otherwise a new one is created.
     */
    private Bitmap readAsBitmap(GLImage image, Bitmap reusable, int[] borders) {
        if (image == null) return null;

        final int areaX = borders[0];
        final int areaY = borders[1];
        final int areaWidth = image.getWidth() - borders[0] - borders[2];
        final int areaHeight = image.getHeight() - borders[1] - borders[3];

        if (reusable == null) {
            reusable = Bitmap.createBitmap(areaWidth, areaHeight, Bitmap.Config.ARGB_8888);
        } else if (reusable.getWidth() != areaWidth || reusable.getHeight() != areaHeight || reusable.getConfig() != Bitmap.Config.ARGB_8888) {
            Log.w(LOG_TAG, "Invalid reusable bitmap");
            reusable = Bitmap.createBitmap(areaWidth, areaHeight, Bitmap.Config.ARGB_8888);
        }

        image.read(reusable, areaX, areaY, areaWidth, areaHeight);
        return reusable;
    }
}
