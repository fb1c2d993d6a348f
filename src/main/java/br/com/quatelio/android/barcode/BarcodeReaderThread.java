/*
 * Runs ZXing barcode decoding on a background looper thread so camera frames are never decoded on
 * the caller's thread. Callers queue a BarcodeMessage with postData, and DecodeHandler passes each
 * one to decode on this thread. decode first tries a plain decode. If that finds nothing, it
 * retries with TRY_HARDER on repaired bitmaps, then reports success or failure to the
 * BarcodeReader, which is held only weakly. The handler exists only after the looper is prepared,
 * so start() must run before postData can queue anything, and releaseAndJoin ends the thread.
 */
package br.com.quatelio.android.barcode;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import br.com.quatelio.android.barcode.lumsource.LuminanceSourceUtils;
import br.com.quatelio.android.barcode.lumsource.MatrixLuminanceSource;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Map;

class BarcodeReaderThread extends HandlerThread {

	private static final String LOG_TAG = "BarcodeReaderThread";

	public static final int MSG_DECODE = 0;

	private Handler handler;

	/**
	 * Weak so this thread does not keep the reader alive; once it is collected, results are
	 * silently dropped.
	 */
	private final WeakReference<BarcodeReader> barcodeReader;

	private final Reader reader;

	private final Hashtable<DecodeHintType, Object> hints;

	/**
	 * Pixel buffer reused across successful decodes and reallocated only when the frame's pixel
	 * count changes.
	 */
	private int[] mTempPixels;

	public BarcodeReaderThread(BarcodeReader barcodeReader, Reader reader,
			Hashtable<DecodeHintType, Object> hints) {
		super("Decoder " + reader.getClass().getSimpleName());

		this.barcodeReader = new WeakReference<BarcodeReader>(barcodeReader);

		this.reader = reader;
		this.hints = hints;
	}

	public void removeMessages() {
		// handler stays null until onLooperPrepared runs, so calls before then do nothing.
		if (handler != null)
			handler.removeMessages(MSG_DECODE);
	}

	/**
	 * Returns false, and the data is not queued, when the looper is not prepared yet.
	 */
	public boolean postData(BarcodeMessage data) {
		boolean result = false;

		if (handler != null) {
			Message msg = handler.obtainMessage(MSG_DECODE, data);
			msg.sendToTarget();
			result = true;
		}

		return result;
	}

	public void releaseAndJoin() {
		// quit() stops the looper without running queued decode messages; join then waits for any
		// decode already in progress to finish.
		quit();

		try {
			join();
		} catch (InterruptedException e) {
			Log.e(LOG_TAG, "Failed to stop Reader thread.", e);
		}
	};

	@Override
	protected void onLooperPrepared() {
		handler = new DecodeHandler(this);
	}

	private void decode(BarcodeMessage request) {
		BinaryBitmap bitmap = request.getBinaryBitmap();

		Result rawResult = decodeIgnoringExceptions(reader, bitmap, hints);

		// Fallback path, taken only when the unmodified bitmap yields no result.
		if (rawResult == null) {
			// Copies the hints so TRY_HARDER does not leak into the shared table used for the
			// first attempt on later frames.
			Hashtable<DecodeHintType, Object> newHints = new Hashtable<DecodeHintType, Object>(
					hints);

			newHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

			int[] thresholdBlocks = new int[] { 1, 2, 4, };

			int i = 0;

			// Retry with repaired images, using progressively more threshold blocks
			while (rawResult == null && request.canFix()
					&& i < thresholdBlocks.length) {
				// Up to three retries, building bitmaps with 1, 2 and then 4 threshold blocks; the
				// loop stops early on a result or when the request reports it cannot be fixed.
				int numBlocks = thresholdBlocks[i++];

				bitmap = request.buildFixedBinaryBitmap(numBlocks);

				rawResult = decodeIgnoringExceptions(reader, bitmap, newHints);
			}
		}

		if (rawResult != null)
			sendSuccess(request, rawResult);
		else
			sendFailure(request);

		// Runs after both outcomes and only after sendSuccess has read the request's source to
		// render the preview bitmap.
		request.clear();
	}

	private static Result decodeIgnoringExceptions(Reader reader,
			BinaryBitmap image, Map<DecodeHintType, ?> hints) {
		Result result = null;

		try {
			result = reader.decode(image, hints);
		} catch (ReaderException re) {
			// No barcode found; null is returned
		} finally {
			// Reset in finally so reader state from a failed attempt does not carry into the next
			// attempt or frame.
			reader.reset();
		}

		return result;
	}

	private void sendSuccess(BarcodeMessage request, Result rawResult) {
		BarcodeReader reader = barcodeReader.get();
		if (reader == null) {
			return;
		}

		MatrixLuminanceSource source = request.getSource();

		// For example, a 640x480 source needs 307200 ints, and the buffer is replaced only if the
		// previous frame had a different count.
		final int pixelCount = source.getWidth() * source.getHeight();
		if (mTempPixels == null || mTempPixels.length != pixelCount) {
			mTempPixels = new int[pixelCount];
		}
		final Bitmap bitmap = LuminanceSourceUtils.renderMatrix(source,
				mTempPixels);

		reader.sendSuccessMessage(rawResult, bitmap, request.getCaptureMode());
	}

	private void sendFailure(BarcodeMessage request) {
		BarcodeReader reader = barcodeReader.get();
		if (reader == null) {
			return;
		}

		// Failures always report ERROR_READ with 0L as the second argument, plus the request's
		// capture mode.
		reader.sendErrorMessage(BarcodeReader.ERROR_READ, 0L,
				request.getCaptureMode());
	}

	static class DecodeHandler extends Handler {

		private WeakReference<BarcodeReaderThread> mOwner;

		public DecodeHandler(BarcodeReaderThread owner) {
			mOwner = new WeakReference<BarcodeReaderThread>(owner);
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_DECODE:
				BarcodeReaderThread thread = null;
				// The owner is weakly held, so a message that arrives after the thread object is
				// collected is discarded without decoding.
				if (mOwner != null) {
					thread = mOwner.get();
				}
				if (thread != null) {
					thread.decode((BarcodeMessage) msg.obj);
				}
				break;
			}

			// Clears the payload so the recycled Message no longer references the frame data.
			msg.obj = null;
			msg.setData(null);
		}

	}

}
