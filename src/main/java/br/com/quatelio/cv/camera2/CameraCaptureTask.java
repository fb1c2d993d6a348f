/*
 * Decodes camera frames on a background thread. createAllocations builds a RenderScript YUV input
 * allocation that a producer fills through its surface, and each buffer-available callback posts
 * work to a dedicated HandlerThread. There the InputReader takes every frame that has arrived
 * since its last run and passes the newest one to the subclass's processYuv. createAllocations
 * must run before getInput, getInputNormalSurface or any frame can arrive. The RenderScript is
 * held weakly, so if it has been collected no allocation is made.
 */
package br.com.quatelio.cv.camera2;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;
import android.util.Size;
import android.view.Surface;

import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class CameraCaptureTask {
	// RS primitives
	private WeakReference<RenderScript> mRS;
	/**
	 * Null until createAllocations runs with a live RenderScript; getInputNormalSurface
	 * dereferences it without a check.
	 */
	private Allocation mInputAllocation;

	// Asynchronous task infra
	private HandlerThread mDecodingThread;
	private Handler mDecodingHandler;
	private InputReader mInputReader;

	// Others ...
	private int mWidth;
	private int mHeight;

	protected CameraCaptureTask(RenderScript rs) {
		mRS = new WeakReference<RenderScript>(rs);

		mDecodingThread = new HandlerThread("YUV Decoder");
		mDecodingThread.start();
		mDecodingHandler = new Handler(mDecodingThread.getLooper());

		mInputReader = new InputReader();
	}

	/**
	 * Returns null when the weak reference has been cleared, so callers must check the result.
	 */
	public RenderScript getRenderScript() {
		RenderScript rs = null;
		if (mRS != null) {
			rs = mRS.get();
		}
		return rs;
	}

	public int getImageWidth() {
		return mWidth;
	}

	public int getImageHeight() {
		return mHeight;
	}

	public void createAllocations(Size dimensions) {
		mWidth = dimensions.getWidth();
		mHeight = dimensions.getHeight();

		RenderScript rs = getRenderScript();
		if (rs != null) {
			// Set up YUV input buffer
			Type.Builder yuvTypeBuilder = new Type.Builder(rs, Element.YUV(rs));
			yuvTypeBuilder.setX(mWidth);
			yuvTypeBuilder.setY(mHeight);
			yuvTypeBuilder.setYuvFormat(ImageFormat.YUV_420_888);
			// USAGE_IO_INPUT lets the allocation receive buffers through its Surface, and
			// USAGE_SCRIPT lets kernels read it.
			mInputAllocation = Allocation.createTyped(rs, yuvTypeBuilder.create(),
					Allocation.USAGE_IO_INPUT | Allocation.USAGE_SCRIPT);

			mInputAllocation.setOnBufferAvailableListener(mInputReader);
		}
	}

	public Allocation getInput() {
		return mInputAllocation;
	}

	public Surface getInputNormalSurface() {
		return mInputAllocation.getSurface();
	}

	protected abstract void processYuv(Allocation yuvInput, int width, int height);

	protected class InputReader implements Runnable, Allocation.OnBufferAvailableListener {
		private int mPendingFrames = 0;

		public InputReader() {
		}

		@Override
		public void onBufferAvailable(Allocation allocation) {
			// A new frame is coming into the input
			synchronized (this) {
				mPendingFrames++;
				mDecodingHandler.post(this);
			}
		}

		@Override
		public void run() {
			if (mInputAllocation == null) {
				return;
			}

			int pendingFrames = 0;
			// Example: three frames arrive while processYuv is busy, so three posts are queued.
			// The next run reads 3 and removes the two remaining posts. It then calls ioReceive
			// three times, leaving the newest frame in the allocation, and processes only once.
			synchronized (this) {
				pendingFrames = mPendingFrames;
				mPendingFrames = 0;

				// Discard extra messages in case processing is slower than frame rate
				mDecodingHandler.removeCallbacks(this);
			}

			// Perform processing for all available input buffers.
			for (int i = 0; i < pendingFrames; i++) {
				mInputAllocation.ioReceive();
			}

			processYuv(mInputAllocation, mWidth, mHeight);
		}
	}
}
