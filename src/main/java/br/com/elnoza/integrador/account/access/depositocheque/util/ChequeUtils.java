/*
 * Builds the front and back cheque reader threads in the same way. Each one sets the dpi and
 * forced cropping, and turns on rectified and binarized bitmaps plus binarized bytes. Each then
 * attaches an image validator made for the same dpi. The front reader also gets three trained-data
 * paths under tessdata for CMC7 recognition, along with a CMC7 validator, and the back reader gets
 * neither.
 */
package br.com.elnoza.integrador.account.access.depositocheque.util;

import android.content.Context;

import br.com.quatelio.chequeocr2.ChequeBackHandler;
import br.com.quatelio.chequeocr2.ChequeBackReaderOptions;
import br.com.quatelio.chequeocr2.ChequeBackReaderThread;
import br.com.quatelio.chequeocr2.ChequeFrontHandler;
import br.com.quatelio.chequeocr2.ChequeFrontReaderOptions;
import br.com.quatelio.chequeocr2.ChequeFrontReaderThread;
import br.com.quatelio.chequeocr2.febraban.FebrabanCMC7Validator;
import br.com.quatelio.chequeocr2.febraban.FebrabanImageValidator;

import java.io.IOException;

public class ChequeUtils {
    private ChequeUtils() {
    }

    public static ChequeFrontReaderThread createFrontReader(Context context,
                                                            float dpi, ChequeFrontHandler handler, boolean ignoreCMC7) throws IOException {
        ChequeFrontReaderOptions options = new ChequeFrontReaderOptions(dpi);
        // The front reader leaves the input bitmap unrecycled, whereas the back reader sets
        // recycleInput to true.
        options.recycleInput = false;
        options.forceCrop = true;
        options.ignoreCmc7 =  ignoreCMC7;
        options.debug = false;
        options.outputFormat.rectifiedBitmap = true;
        options.outputFormat.grayscaleBitmap = false;
        options.outputFormat.binarizedBitmap = true;
        options.outputFormat.rectifiedBytes = false;
        options.outputFormat.grayscaleBytes = false;
        options.outputFormat.binarizedBytes = true;


        // The handler, the options and three trained-data paths are handed to the thread. The
        // IOException this method declares propagates to the caller.
        ChequeFrontReaderThread thread = new ChequeFrontReaderThread(
                handler, context, options, "tessdata/cmc7_g.traineddata", "tessdata/cmc7_c.traineddata", "tessdata/cmc7_a.traineddata");

        thread.setImageValidator(FebrabanImageValidator.newFrontValidator(dpi));
        thread.setCMC7Validator(new FebrabanCMC7Validator());
        return thread;
    }

    public static ChequeBackReaderThread createBackReader(Context context,
                                                          float dpi, ChequeBackHandler handler) {
        ChequeBackReaderOptions options = new ChequeBackReaderOptions(dpi);
        options.recycleInput = true;
        options.forceCrop = true;
        options.outputFormat.rectifiedBitmap = true;
        options.outputFormat.grayscaleBitmap = false;
        options.outputFormat.binarizedBitmap = true;
        options.outputFormat.rectifiedBytes = false;
        options.outputFormat.grayscaleBytes = false;
        options.outputFormat.binarizedBytes = true;
        ChequeBackReaderThread thread = new ChequeBackReaderThread(
                handler, context, options);

        // Only an image validator is set here, and no CMC7 validator is attached to the back
        // reader.
        thread.setImageValidator(FebrabanImageValidator.newBackValidator(dpi));
        return thread;
    }

}
