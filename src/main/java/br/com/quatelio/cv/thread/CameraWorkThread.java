/*
 * Runs a worker thread that takes one camera frame or bitmap at a time from a producer and hands
 * it to the subclass hooks. post turns a frame away while the worker is busy or stopped. Otherwise
 * it stores the frame as the pending image and wakes the worker with notify on this object. Each
 * pass of run marks the worker busy and rebuilds per-size resources through releaseData and
 * initData when the size changed. It then calls execute under mMemoryLock, drops the image and
 * waits. release stops the loop and wakes it, so the final releaseData runs on the worker thread.
 */
package br.com.quatelio.cv.thread;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

/**
 * Classe base para thread do sistema.
 *
 */
public abstract class CameraWorkThread extends Thread {
	
	private InputImage mInputImage; 
	private InputImageNV21 mInputImageNV21;
	/**
	 * Guards the pending image and the reused NV21 buffer, so release cannot clear or free them
	 * while execute is reading them.
	 */
	private Object mMemoryLock = new Object();
	private boolean mIsRunning = true;
	/**
	 * True from the start of a loop pass until the worker is about to wait; frames posted in that
	 * window are dropped, not queued.
	 */
	private boolean mIsBusy = false;
	private boolean mSizeHasChanged = false;
	
	public CameraWorkThread() {
		super();
	}
	public CameraWorkThread(String name) {
		super(name);
	}
	/**
	 * Submeter um novo item para processamento.
	 */
	public boolean post(byte[] data, int width, int height, int format) {
		return post(data, width, height, format, null);
	}	
	protected boolean post(byte[] data, int width, int height, int format, final Object customData) {
		if (format !=  ImageFormat.NV21) {
			throw new IllegalArgumentException("Unsupported format. Only NV21 is valid.");
		} 
		synchronized (this) {
			if (mIsRunning == false || mIsBusy == true)
				return false;
			synchronized (mMemoryLock) {
				mSizeHasChanged = sizeHasChanged(width, height);
				if (mInputImageNV21 == null || 
					mInputImageNV21.getWidth() != width || mInputImageNV21.getHeight() != height) {
					mInputImageNV21 = new InputImageNV21(data, width, height);
				} else {
					// Same size, so the existing buffer is reused instead of allocating a new one
					// for each frame.
					mInputImageNV21.copyData(data, width, height);
				} 
				mInputImage = mInputImageNV21;
				mInputImage.setCustomData(customData);
				notify();
			}
		}
		return true;	
	}
	
	public boolean post(Bitmap bitmap) {
		return post(bitmap, null);
	}
	protected boolean post(Bitmap bitmap, final Object customData) {
		synchronized (this) {
			if (mIsRunning == false || mIsBusy == true)
				return false;
			mSizeHasChanged = sizeHasChanged(bitmap.getWidth(), bitmap.getHeight());
			mInputImage = new InputImageBitmap(bitmap);
			mInputImage.setCustomData(customData);
			notify();
		}
		return true;
	}
	
	private boolean sizeHasChanged(int w, int h) {
		if (mInputImage == null || mInputImage.getWidth() != w || mInputImage.getHeight() != h)
			return true;
		else
			return false;
	}
	
	public void release() {
		mIsRunning = false;
		synchronized (mMemoryLock) {
			mInputImage = null;
			if (mInputImageNV21 != null)
				mInputImageNV21.release();
			mInputImageNV21 = null;
		}
		synchronized (this) {
			notify();
		} 
	}

	@Override
	public void run() {
		while(mIsRunning) {
			synchronized (this) {
				mIsBusy = true;
			}
			InputImage image = mInputImage;
			if (image != null) {
				if (mSizeHasChanged) {
					releaseData();
					initData(image.getWidth(), image.getHeight());
				}
				synchronized (mMemoryLock) {
					if (mInputImage != null) {
						execute(mInputImage);
						mInputImage.unlinkData();
						mInputImage = null;
					}
				}
			}
			synchronized (this) {
				if (mIsRunning) {
					mIsBusy = false;
					try {
						// mIsBusy is cleared and wait is entered under the same monitor, so a post
						// that sees the worker idle cannot notify before the wait starts.
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		releaseData();
	}
	protected abstract void execute(InputImage image);
	protected abstract void initData(int w, int h);
	protected abstract void releaseData();
}
