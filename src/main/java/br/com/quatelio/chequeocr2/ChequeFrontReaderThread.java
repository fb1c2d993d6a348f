/*
 * Worker thread that reads the front of a cheque and reports its progress to a handler. The
 * constructor builds one Tesseract instance per trained-data asset and gives them to a
 * ChequeFrontReader, which then owns them. processImage rectifies the image, runs up to four OCR
 * attempts on the band and posts a retry result for each failed one. It then re-rectifies if the
 * measured angle is too large, binarizes, optionally validates, reads the output images and posts
 * the final result. Elapsed milliseconds are added into four slots indexed by the
 * ChequeFrontResult time constants.
 */
package br.com.quatelio.chequeocr2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;

import br.com.quatelio.cmc7.CMC7;
import br.com.quatelio.cv.NativeLib;
import br.com.quatelio.tesseract.TesseractUtil;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class ChequeFrontReaderThread extends ChequeBaseThread {
	private static final String LOG_TAG = ChequeFrontReaderThread.class.getSimpleName();
	
	
	/**
	 * Sent as the message's what; RESULT_RETRY can come up to four times for one image.
	 */
	public static final int RESULT_STARTED    = 0;
	public static final int RESULT_RETRY      = 1;
	public static final int RESULT_VALIDATING = 2;
	public static final int RESULT_FINISHED   = 3;

	/**
	 * An absolute OCR angle above this makes processImage rectify the image again with that angle.
	 */
	private static final float MAX_ANGLE_TOLERANCE = 0.4f;
	
	private Bitmap mCmc7Bitmap;
	private final ChequeFrontReader mReader;
	private CMC7Validator<?> mCMC7Validator;

	
	public static boolean isSupported() {
		return TessBaseAPI.isSupported() && ChequeOCRNativeLib.isSupported() && NativeLib.isSupported();
	}

	public ChequeFrontReaderThread(ChequeFrontHandler handler, Context context, String... assets) throws IOException {
		this(handler, context, new ChequeFrontReaderOptions(), assets);
	}
	
	public ChequeFrontReaderThread(ChequeFrontHandler handler, Context context, ChequeFrontReaderOptions options, String... assets) throws IOException {
		super("ChequeFrontReader", handler, context, options);
		TessBaseAPI[] tess = new TessBaseAPI[assets.length];
		try {
			StringBuffer allLangs = new StringBuffer();
			for (int i = 0; i < assets.length; i++) {
				String asset = assets[i];
				// The language is the file name without folder or extension:
				// "tessdata/mcr.traineddata" gives "mcr", and a name with no dot is used whole.
				// Any extension other than traineddata is rejected, but a name ending in a bare
				// dot is accepted.
				int dot = asset.lastIndexOf('.');
				int separator = asset.lastIndexOf(File.separator);
				
				if (dot > separator) {
					if (dot+1 < asset.length() && !asset.substring(dot+1).equalsIgnoreCase("traineddata")) {
						throw new IllegalArgumentException("Asset is not a traineddata: " + asset);
					}
				}
				
				String lang;
				int nameEnd = dot > separator ? dot : asset.length();
				if (separator < 0) {
					lang = asset.substring(0, nameEnd);
				}
				else {
					lang = asset.substring(separator+1, nameEnd);
				}
				
				// The asset is copied out and the returned path is handed to init together with
				// the language.
				String tessdata = TesseractUtil.copyTessdataFromAssets(context, asset, null);
				
				if (allLangs.length() > 0) allLangs.append("+");
				
				tess[i] = new TessBaseAPI();
				tess[i].init(tessdata, lang);
				tess[i].setVariable("save_best_choices", "T");
				allLangs.append(lang);
			}
		}
		catch (IOException | RuntimeException ex) {
			ChequeFrontReader.releaseTess(tess);
			throw ex;
		}
		
		mReader = new ChequeFrontReader(tess);
	}
	
	
	public void setCMC7Validator(CMC7Validator<?> cmc7Validator) {
		mCMC7Validator = cmc7Validator;
	}
	
	public CMC7Validator<?> getCMC7Validator() {
		return mCMC7Validator;
	}

	@Override
	protected void initResources() {
		final int cmc7w = ((ChequeFrontReaderOptions) mOptions).getCmc7Width();
		final int cmc7h = ((ChequeFrontReaderOptions) mOptions).getCmc7Height();
		// Gives the band size; each pass writes the cleaned band into a fresh bitmap of this size.
		mCmc7Bitmap = Bitmap.createBitmap(cmc7w, cmc7h, Bitmap.Config.ARGB_8888);
		mReader.init(mOptions);
	}

	@Override
	protected void releaseResources() {
		mCmc7Bitmap = null;
		mReader.release();
	}

	@Override
	protected void processImage(InputData chequeImage) {
		OCRResult ocrResult = null;
		CMC7 cmc7 = null;
		final float dpi = mOptions.dpi;

		long time;
		long[] times = new long[4];
		Arrays.fill(times, 0);
		
		sendMessage(RESULT_STARTED, null);
		
		time = System.currentTimeMillis();
		mReader.allocate(chequeImage);
		mReader.rectify(chequeImage, 0);
		times[ChequeFrontResult.TIME_PROCESSING] += getElapsedAndLog(time, "r");
		
		CMC7Validation cmc7validation = null;
		ChequeFrontReaderOptions options = (ChequeFrontReaderOptions) mOptions;
		double angle = 0;
		if (!options.ignoreCmc7) {
			time = System.currentTimeMillis();
			mReader.cropCMC7(chequeImage);
			times[ChequeFrontResult.TIME_PROCESSING] += getElapsedAndLog(time, "c");
			
			time = System.currentTimeMillis();
			mReader.beginOCR();
			times[ChequeFrontResult.TIME_CMC7] += getElapsedAndLog(time, "b");
			// The loop stops at the first parsed line even when the validator rejects it, or after
			// the fourth attempt.
			while (mReader.hasNextOCR() && cmc7 == null) {
				cmc7validation = null;
				
				time = System.currentTimeMillis();
				ocrResult = mReader.nextOCR();
				cmc7 = ocrResult.cmc7;
				times[ChequeFrontResult.TIME_CMC7] += getElapsedAndLog(time, "o");
					
				if (cmc7 != null && mCMC7Validator != null) {
					cmc7validation = mCMC7Validator.validate(cmc7);
					if (!cmc7validation.isValid())
						log(Log.WARN, "Invalid CMC7: " + cmc7.toString());
				}
				
				// A fresh bitmap per pass, so results already posted keep their own image.
				mCmc7Bitmap = Bitmap.createBitmap(mCmc7Bitmap.getWidth(), mCmc7Bitmap.getHeight(), mCmc7Bitmap.getConfig());
				time = System.currentTimeMillis();
				mReader.getCMC7Image(mCmc7Bitmap);
				times[ChequeFrontResult.TIME_IO] += getElapsedAndLog(time, "i");
				
				// Only failed attempts post RESULT_RETRY; a parsed line goes on to the validating
				// and finished messages.
				if (cmc7 == null) {
					ChequeFrontResult result = buildResult(chequeImage, new OutputImages(dpi), mCmc7Bitmap, ocrResult, null, null, times);
					sendMessage(RESULT_RETRY, result);
				}
			}
			time = System.currentTimeMillis();
			// At least one attempt always runs, so ocrResult is set here. The angle is NaN when no
			// line parsed, and then no second rectify happens.
			angle = ocrResult.angle;
			if (!Double.isNaN(angle) && Math.abs(angle) > MAX_ANGLE_TOLERANCE) {
				mReader.rectify(chequeImage, ocrResult.angle);
				// After the second rectify the image is already straight, so validation is given 0
				// instead of the measured angle.
				angle = 0;
			}
			times[ChequeFrontResult.TIME_PROCESSING] += getElapsedAndLog(time, "a");
		}
		
		time = System.currentTimeMillis();
		mReader.binarize(chequeImage);
		times[ChequeFrontResult.TIME_PROCESSING] += getElapsedAndLog(time, "n");
		
		
		if (mOptions.debug) {
			MemoryDebug.logSystem(LOG_TAG, "System Memory", getContext());
			MemoryDebug.log(LOG_TAG, "Memory before bitmap creation");
		}
		
		ChequeImageValidatation validation = null;
		
		int[] bordersToCrop = new int[4];
		Bitmap[] tempBitmaps = new Bitmap[2];
		// Validation runs only when a line was read or the line is ignored. It fills bordersToCrop
		// and tempBitmaps, which stay zero and null otherwise.
		if (mImageValidator != null && (cmc7 != null || options.ignoreCmc7)) {
			OutputImages images = new OutputImages(dpi);
			ChequeFrontResult result = buildResult(chequeImage, images, mCmc7Bitmap, ocrResult, validation, null, times);
			sendMessage(RESULT_VALIDATING, result);
			
			time = System.currentTimeMillis();
			validation = ChequeImageUtil.validate(mReader, mImageValidator, mOptions, angle, bordersToCrop, tempBitmaps);
			times[ChequeFrontResult.TIME_VALIDATING] += getElapsedAndLog(time, "v");
		}
		else {
			Arrays.fill(bordersToCrop, 0);
		}

		time = System.currentTimeMillis();
		final OutputImages images = ChequeImageUtil.readImages(mReader, mOptions, bordersToCrop, tempBitmaps[0], tempBitmaps[1]);
		times[ChequeFrontResult.TIME_IO] += getElapsedAndLog(time, "t");

		if (mOptions.debug) {
			MemoryDebug.log(LOG_TAG, "Memory after bitmap creation");
		}
		

		ChequeFrontResult result = buildResult(chequeImage, images, mCmc7Bitmap, ocrResult, validation, cmc7validation, times);
		sendMessage(RESULT_FINISHED, result);
	}
	
	private void sendMessage(int what, ChequeFrontResult result) {
		// The result travels as the message's obj; both integer arguments are unused.
		Message message = Message.obtain(mHandler, what, 0, 0, result);
		mHandler.sendMessage(message);
	}
	
	private ChequeFrontResult buildResult(InputData input, OutputImages images, Bitmap cmc7, OCRResult ocrResult, ChequeImageValidatation validation, CMC7Validation cmc7validation, long... times) {
		ChequeFrontResult result = new ChequeFrontResult(input.getId(), images, input.getPoints(), cmc7, ocrResult, validation, cmc7validation);
		result.setTimes(times);
		return result;
	}
	
	private void log(int level, String msg) {
		// Messages below ERROR are printed only in debug mode, so the invalid-line warning is
		// silent otherwise.
		if (mOptions.debug || level >= Log.ERROR) Log.println(level, LOG_TAG, msg);
	}
	
	/**
	 * Returns the milliseconds since time, which the callers add into their time slot.
	 */
	private long getElapsedAndLog(long time, String logMsg) {
		time = System.currentTimeMillis() - time;
		log(Log.DEBUG, logMsg + ": " + time);
		return time;
	}
}
