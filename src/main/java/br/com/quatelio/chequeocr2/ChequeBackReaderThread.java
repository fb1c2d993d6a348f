/*
 * Processes one cheque back image on a worker thread and reports to a ChequeBackHandler through
 * Message codes. It sends STARTED first, then VALIDATING only if an image validator is set, then
 * FINISHED with the final ChequeBackResult. The reader is allocated, rectified and binarized
 * before validation; validation fills bordersToCrop and tempBitmaps, which readImages then uses.
 * Elapsed times go into a three-slot array whose order matches ChequeBackResult's TIME_PROCESSING,
 * TIME_IO and TIME_VALIDATING.
 */
package br.com.quatelio.chequeocr2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;

import java.util.Arrays;

public class ChequeBackReaderThread extends ChequeBaseThread {

    public static final int RESULT_STARTED = 0;
    public static final int RESULT_VALIDATING = 1;
    public static final int RESULT_FINISHED = 2;

    private static final int TIME_IMG = 0;
    private static final int TIME_IO = 1;
    private static final int TIME_VAL = 2;

    private final ChequeBackReader mReader = new ChequeBackReader();

    public ChequeBackReaderThread(ChequeBackHandler handler, Context context) {
        this(handler, context, new ChequeBackReaderOptions());
    }

    public ChequeBackReaderThread(ChequeBackHandler handler, Context context, ChequeBackReaderOptions options) {
        super("ChequeBackReader", handler, context, options);
    }

    @Override
    protected void initResources() {
        mReader.init(mOptions);
    }

    @Override
    protected void releaseResources() {
        mReader.release();
    }

    @Override
    protected void processImage(InputData chequeImage) {
        final float dpi = mOptions.dpi;
        final long[] times = new long[3];
        Arrays.fill(times, 0);

        sendMessage(RESULT_STARTED, null);

        long time = System.currentTimeMillis();

        mReader.allocate(chequeImage);

        mReader.rectify(chequeImage, 0.0);
        mReader.binarize(chequeImage);

        times[TIME_IMG] = System.currentTimeMillis() - time;

        ChequeImageValidatation validation = null;

        int[] bordersToCrop = new int[4];
        Bitmap[] tempBitmaps = new Bitmap[2];

        if (mImageValidator != null) {
            // The VALIDATING message carries a preliminary result with a fresh OutputImages(dpi)
            // and null validation, sent before validation and image reading run.
            ChequeBackResult result = buildResult(chequeImage, new OutputImages(dpi), null, times);
            sendMessage(RESULT_VALIDATING, result);

            time = System.currentTimeMillis();

            validation = ChequeImageUtil.validate(mReader, mImageValidator, mOptions, 0.0, bordersToCrop, tempBitmaps);

            times[TIME_VAL] += System.currentTimeMillis() - time;
        } else {
            // Without a validator nothing is cropped, and both temp bitmaps stay null when passed
            // to readImages.
            Arrays.fill(bordersToCrop, 0);
        }

        time = System.currentTimeMillis();
        OutputImages images = ChequeImageUtil.readImages(mReader, mOptions, bordersToCrop, tempBitmaps[0], tempBitmaps[1]);
        times[TIME_IO] += System.currentTimeMillis() - time;

        ChequeBackResult result = buildResult(chequeImage, images, validation, times);

        sendMessage(RESULT_FINISHED, result);
    }

    private void sendMessage(int what, ChequeBackResult result) {
        // arg1 and arg2 are 0 and unused; the result travels in obj, which the handler clears
        // after dispatch.
        Message message = Message.obtain(mHandler, what, 0, 0, result);
        mHandler.sendMessage(message);
    }

    private ChequeBackResult buildResult(InputData input, OutputImages images, ChequeImageValidatation validation, long... times) {
        ChequeBackResult result = new ChequeBackResult(input.getId(), images, input.getPoints(), validation);
        // times arrives as a long[], so the varargs setTimes receives it, and it must hold at
        // least three entries.
        result.setTimes(times);
        return result;
    }
}
