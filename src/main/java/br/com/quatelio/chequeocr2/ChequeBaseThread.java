package br.com.quatelio.chequeocr2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import br.com.quatelio.cv.gl.GLPixelBuffer;

import java.lang.ref.WeakReference;

/**
 * Worker that handles one posted image at a time. It waits between images and owns the pixel
 * buffer and reader resources for its whole run.
 */
public abstract class ChequeBaseThread extends Thread {
    private static final String LOG_TAG = ChequeBaseThread.class.getSimpleName();
    /**
     * Appended to the thread name so each instance gets a distinct suffix.
     */
    private static int sCount = 0;

    public static final int RESULT_OUT_OF_MEMORY = -1;

    private boolean mIsActive = false;
    private boolean mIsBusy = false;

    protected final WeakReference<Context> mContextRef;
    protected final Handler mHandler;
    protected ChequeImageValidator<?> mImageValidator;

    private InputData mChequeImage;
    private GLPixelBuffer mPbuffer;

    ChequeBaseOptions mOptions;

    public ChequeBaseThread(
            String name,
            Handler handler,
            Context context,
            ChequeBaseOptions options) {
        super(name + sCount++);
        mContextRef = new WeakReference<>(context);
        mHandler = handler;
        mOptions = options;
    }

    /**
     * Posts are accepted only after start has set mIsActive.
     */
    @Override
    public synchronized void start() {
        mIsActive = true;
        super.start();
    }

    /**
     * Clears the flag and wakes the waiting worker. The loop then exits and resources are released
     * on the worker thread.
     */
    public void release() {
        synchronized (this) {
            mIsActive = false;
            notify();
        }
    }

    protected Context getContext() {
        return (mContextRef != null) ? mContextRef.get() : null;
    }

    /**
     * Sets the image validator. The call is ignored once the thread is running.
     */
    public void setImageValidator(ChequeImageValidator<?> validator) throws IllegalStateException {
        // Also ignored after the thread has finished, since isAlive is then false.
        if (!isAlive()) {
            mImageValidator = validator;
        }
    }

    public ChequeImageValidator<?> getImageValidator() {
        return mImageValidator;
    }

    /**
     * Corners default to the whole bitmap, clockwise from top-left. bmp must be non-null.
     */
    public void post(final String id, Bitmap bmp) {
        PointF[] points = {
                new PointF(0, 0),
                new PointF(bmp.getWidth()-1, 0),
                new PointF(bmp.getWidth()-1, bmp.getHeight()-1),
                new PointF(0, bmp.getHeight()-1),
        };
        post(id, bmp, points);
    }

    public boolean post(final String id, Bitmap image, PointF[] points) {
        boolean isPosted = true;
        // Rejected when not started, already released, or still busy with a previous image. The
        // points must be exactly four and free of NaN.
        if (mIsActive && !mIsBusy) {
            if (points == null || points.length != 4) {
                Log.w(LOG_TAG, "Invalid array of points");
                isPosted = false;
            } else if (
                    Float.isNaN(points[0].x) || Float.isNaN(points[0].y) ||
                            Float.isNaN(points[1].x) || Float.isNaN(points[1].y) ||
                            Float.isNaN(points[2].x) || Float.isNaN(points[2].y) ||
                            Float.isNaN(points[3].x) || Float.isNaN(points[3].y)) {
                Log.w(LOG_TAG, "NaN value is not allowed");
                isPosted = false;
            } else {
                synchronized (this) {
                    if (mIsActive && !mIsBusy) {
                        mIsBusy = true;
                        mChequeImage = new InputDataBitmap(id, image, points);
                        notify();
                    } else {
                        isPosted = false;
                    }
                }
            }
        } else {
            isPosted = false;
        }
        return isPosted;
    }

    /**
     * Sends the NV21 (Y+UV) image to the processor thread.
     *
     * @param id the ID of the image.
     * @param nv21Data  the NV21 data. It is also called the YUV image, since its first (w*h) bytes is the
     *                  gray scale (Y - luma) image, and the subsequent (w*h)/2 bytes are the V-first, paired chroma (UV) image.
     *                  Note that this chroma is a subsampled image, its dimensions are 1/4th of the gray scale image.
     * @param width     the width of the gray scale image, and twice the width of the chroma image.
     * @param height    the height of the gray scale image, and twice the height of the chroma image.
     * @return Returns true if the image was posted, or false otherwise. A false value possibly means that the
     *         thread is busy processing another image at the moment.
     */
    public boolean postNV21(final String id, byte[] nv21Data, int width, int height) {
        // Corners default to the full frame, clockwise from top-left.
        PointF[] points = {
                new PointF(0, 0),
                new PointF(width - 1, 0),
                new PointF(width - 1, height - 1),
                new PointF(0, height - 1),
        };
        return postNV21(id, nv21Data, width, height, points);
    }


    /**
     * Unlike the bitmap path, the points are not checked here.
     */
    public boolean postNV21(String id, byte[] nv21Data, int width, int height, PointF[] points) {
        boolean isPosted = true;
        if (mIsActive && !mIsBusy) {
            synchronized (this) {
                if (mIsActive && !mIsBusy) {
                    mIsBusy = true;
                    mChequeImage = InputDataNV21.get(id, nv21Data, width, height, points);
                    notify();
                } else {
                    isPosted = false;
                }
            }
        } else {
            isPosted = false;
        }
        return isPosted;
    }

    @Override
    public void run() {
        final int outputWidth = mOptions.outputWidth;
        Log.i(LOG_TAG, "Cheque thread started");

        // The pixel buffer is created before initResources and released after releaseResources,
        // all on this thread.
        if (mOptions.debug) {
            MemoryDebug.logSystem(LOG_TAG, null, getContext());
            MemoryDebug.log(LOG_TAG, null);
        }

        // Pixel buffer
        mPbuffer = GLPixelBuffer.create(outputWidth, mOptions.outputHeight);

        // Init readers resources (image result)
        initResources();

        while (mIsActive) {
            synchronized (this) {
                // While busy, post and postNV21 return false.
                mIsBusy = true;
            }



            try {

                /* Início do processamento da imagem.  */
                // OBS os resources deste método são inicializados nos filhos dele
                if (mChequeImage != null) {
                    processImage(mChequeImage);
                }
            }  catch (OutOfMemoryError e) {
                // Out-of-memory is reported with what set to RESULT_OUT_OF_MEMORY and a null obj.
                // The loop then continues with the next image.
                Message outMsg = Message.obtain(mHandler, RESULT_OUT_OF_MEMORY, 0, 0, null);
                mHandler.sendMessage(outMsg);
            }

            // The input is released only when recycleInput is set. The reference is always cleared
            // so the same image is not processed twice.
            if (mOptions.recycleInput && mChequeImage != null) {
                mChequeImage.release();
            }
            mChequeImage = null;
            System.gc();

            synchronized (this) {
                // Skips the wait if release already ran. Otherwise its notify would be lost and
                // the thread would never wake.
                if (mIsActive) {
                    mIsBusy = false;
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Release resources
        releaseResources();
        // The validator is released on the worker thread, after the loop ends.
        if (mImageValidator != null) {
            mImageValidator.release();
        }
        mPbuffer.release();

        Log.i(LOG_TAG, "Cheque thread finished");
        if (mOptions.debug) {
            MemoryDebug.log(LOG_TAG, null);
        }
    }

    protected abstract void processImage(InputData imageData);

    protected abstract void initResources();

    protected abstract void releaseResources();

}
