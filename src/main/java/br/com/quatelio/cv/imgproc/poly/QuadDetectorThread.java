/*
 * Runs quad detection on camera frames in a worker thread and hands the results to a Listener on
 * the thread that built this object. post accepts only NV21 or FLEX_RGBA_8888 frames. initData
 * picks a downscale factor from the frame size, and execute turns each frame into a Bitmap,
 * shrinks it when needed, runs QuadDetector and maps the points back to frame coordinates. Results
 * reach the listener through mOutputQuads under mOutputLock and a Handler message, with at most
 * five messages counted as pending.
 */
package br.com.quatelio.cv.imgproc.poly;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;

import br.com.quatelio.cv.thread.CameraWorkThread;
import br.com.quatelio.cv.thread.InputImage;
import br.com.quatelio.cv.thread.InputImageBitmap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class QuadDetectorThread  extends CameraWorkThread {
  /**
   * Frames larger than this box are scaled to fit within it; the SLOW_ values below give a smaller
   * box, the non-RGBA mode and a smaller blur.
   */
  private static final PointF DEFAULT_MAX_SIZE = new PointF(300, 300);
  private static final boolean DEFAULT_USE_RGBA = true;
  private static final double DEFAULT_COSINE_TOLERANCE = 0.3;
  private static final float DEFAULT_CANNY_TLOW = 1.2f;
  private static final float DEFAULT_CANNY_THIGH = 4.0f;
  private static final int DEFAULT_BLUR_SIZE = 9;
  private static final PointF SLOW_MAX_SIZE = new PointF(200, 200);
  private static final boolean SLOW_USE_RGBA = false;
  private static final int SLOW_BLUR_SIZE = 5;

  private Bitmap mBitmap;
  private Bitmap mScaledBitmap;
  private Handler mHandler;
  /**
   * Counts messages sent to mHandler that the listener has not yet handled; it is guarded by
   * mOutputLock and capped at five in execute.
   */
  private int mQueueLength = 0;
  private List<DetectedPoly> mDetectedQuads = new ArrayList<DetectedPoly>();
  private Object mOutputLock = new Object();
  private List<DetectedPoly> mOutputQuads = new ArrayList<DetectedPoly>();
  private int mImageWidth;
  private int mImageHeight;
  private Rect mSrcRect = new Rect();
  private RectF mDstRect = new RectF();
  private PointF mMaxSize = new PointF(DEFAULT_MAX_SIZE.x, DEFAULT_MAX_SIZE.y);
  private float mScale = 1.0f;

  private Listener mListener;
  private QuadDetector mQuadDetector;

  /**
   * Holds the thread weakly so a pending message does not keep it reachable; it copies the shared
   * output under the lock, calls the listener outside the lock, then lowers the pending count.
   */
  static class ReturnHandler extends Handler {
    private WeakReference<QuadDetectorThread> thread;
    private List<DetectedPoly> outputCopy = new ArrayList<DetectedPoly>();

    public ReturnHandler(QuadDetectorThread thread) {
      this.thread = new WeakReference<QuadDetectorThread>(thread);
    }

    @Override
    public void handleMessage(Message msg) {
      QuadDetectorThread t = null;
      if (thread != null) {
        t = thread.get();
      }
      if (t != null) {
        if (t.mListener != null) {
          synchronized (t.mOutputLock) {
            outputCopy.clear();
            outputCopy.addAll(t.mOutputQuads);
          }
          t.mListener.onQuadsDetected(t.mImageWidth, t.mImageHeight, outputCopy);
          synchronized (t.mOutputLock) {
            t.mQueueLength--;
          }
        }
      }
    }
  }

  public interface Listener {
    void onQuadsDetected(int imageWidth, int imageHeight, List<DetectedPoly> contours);
  }

  /**
   * mHandler is created here, so the listener runs on the Looper of the thread that calls this
   * constructor; every constructor uses MERGED output, cosine tolerance 0.3 and the default Canny
   * thresholds.
   */
  public QuadDetectorThread(Listener listener, PointF maxSize, boolean useRGBA, int blurSize) {
    super("Quad Detector Thread");
    mListener = listener;
    mHandler = new ReturnHandler(this);
    if (maxSize != null) {
      mMaxSize.set(maxSize);
    }
    mQuadDetector = new QuadDetector(useRGBA, blurSize, DEFAULT_CANNY_TLOW, DEFAULT_CANNY_THIGH);
    mQuadDetector.setCosineTolerance(DEFAULT_COSINE_TOLERANCE);
    mQuadDetector.setOutputType(QuadDetector.OutputType.MERGED);
  }

  public QuadDetectorThread(Listener listener) {
    this (listener, null);
  }

  public QuadDetectorThread(Listener listener, boolean optimizeForOldDevices) {
    this (
        listener,
        optimizeForOldDevices ? SLOW_MAX_SIZE : DEFAULT_MAX_SIZE,
        optimizeForOldDevices ? SLOW_USE_RGBA : DEFAULT_USE_RGBA,
        optimizeForOldDevices ? SLOW_BLUR_SIZE : DEFAULT_BLUR_SIZE
    );
  }

  public QuadDetectorThread(Listener listener, PointF maxSize) {
    this(listener, maxSize, DEFAULT_USE_RGBA, DEFAULT_BLUR_SIZE);
  }

  @Override
  protected void finalize() throws Throwable {
    mQuadDetector.release();
    super.finalize();
  }

  public QuadDetector.OutputType getOutputType() {
    return mQuadDetector.getOutputType();
  }

  public void setOutputType(QuadDetector.OutputType outputType) {
    mQuadDetector.setOutputType(outputType);
  }

  public double getCannyTlow() {
    return mQuadDetector.getCannyTlow();
  }

  public void setCannyTlow(double value) {
    mQuadDetector.setCannyTlow(value);
  }

  public double getCannyThigh() {
    return mQuadDetector.getCannyThigh();
  }

  public void setCannyThigh(double value) {
    mQuadDetector.setCannyThigh(value);
  }


  @Override
  public boolean post(byte[] buffer, int width, int height, int format) {
    if (format != ImageFormat.NV21 && format != ImageFormat.FLEX_RGBA_8888) {
      throw new IllegalArgumentException("Unsupported image format: " + format);
    }
    return super.post(buffer, width, height, format);
  }

  @Override
  protected void execute(InputImage inputImage) {
    Bitmap bmp = bitmapFromImage(inputImage);
    mDetectedQuads.clear();
    // On the scaled path the frame is drawn into the smaller bitmap, then each point is multiplied
    // by mScale and the size fields are reset so the results refer to the original frame.
    if (mScale != 1.0f) {
      Canvas canvas = new Canvas(mScaledBitmap);
      canvas.drawBitmap(bmp, mSrcRect, mDstRect, null);
      mQuadDetector.execute(mScaledBitmap, mDetectedQuads);
      for (DetectedPoly quad : mDetectedQuads) {
        for (PointF point : quad.points) {
          point.x *= mScale;
          point.y *= mScale;
        }
        quad.imageWidth = inputImage.getWidth();
        quad.imageHeight = inputImage.getHeight();
      }
    } else {
      mQuadDetector.execute(bmp, mDetectedQuads);
    }
    // Only the worker touches mDetectedQuads; it is copied into mOutputQuads under the lock so the
    // handler never reads a half-filled list.
    synchronized (mOutputLock) {
      mOutputQuads.clear();
      mOutputQuads.addAll(mDetectedQuads);
    }

    synchronized (mOutputLock) {
      // When five messages are already pending, no new one is sent, but the next message still
      // delivers the newest quads because mOutputQuads was replaced above.
      if (mQueueLength < 5) {
        mHandler.sendEmptyMessage(0);
        mQueueLength++;
      }
    }
  }

  /**
   * Bitmap inputs are used directly; other inputs are copied into mBitmap, which is reused across
   * frames and recreated only when the frame size changes.
   */
  protected Bitmap bitmapFromImage(InputImage input) {
    int w = input.getWidth();
    int h = input.getHeight();
    Bitmap bmp;
    if (input instanceof InputImageBitmap) {
      bmp = ((InputImageBitmap) input).getBitmap();
    } else {
      if (mBitmap == null || mBitmap.getWidth() != w || mBitmap.getHeight() != h) {
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      }
      input.copyToBitmap(mBitmap);
      bmp = mBitmap;
    }
    return bmp;
  }

  @Override
  protected void initData(int w, int h) {
    mImageWidth = w;
    mImageHeight = h;
    // mScale is the larger of the two ratios and at least 1; a 1280x720 frame with a 300x300 box
    // gives ratios 4.27 and 2.4, so mScale is 4.27 and the target is 300x168.
    float scaleW = w / mMaxSize.x;
    float scaleH = h / mMaxSize.y;
    mScale = Math.max(1.0f, Math.max(scaleW, scaleH));
    int dstWidth = (int) (w / mScale);
    int dstHeight = (int) (h / mScale);
    if (mScale != 1) {
      mScaledBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
    }
    mSrcRect.set(0, 0, w, h);
    mDstRect.set(0, 0, dstWidth, dstHeight);
  }

  @Override
  protected void releaseData() {

  }
}
