/*
 * Reads a coded character line from a fixed band of a rectified cheque image, trying several image
 * treatments until one parses. The calls must come in order: init, allocate, then the base class's
 * rectify, then cropCMC7, beginOCR and a loop of nextOCR while hasNextOCR is true. cropCMC7 copies
 * the band out of the grayscale GL image, removes its background and builds a histogram of its
 * centre. Each nextOCR then thresholds the band with a threshold chosen from that histogram,
 * denoises it and passes it to each Tesseract instance in turn until one text line parses.
 */
package br.com.quatelio.chequeocr2;

import android.graphics.Bitmap;
import android.util.Log;

import br.com.quatelio.cmc7.CMC7;
import br.com.quatelio.cmc7.CMC7StringParser;
import br.com.quatelio.cv.analysis.Histogram;
import br.com.quatelio.cv.color.thresholding.BalancedThresholding;
import br.com.quatelio.cv.color.thresholding.HistogramBasedThresholding;
import br.com.quatelio.cv.color.thresholding.MinMaxThresholding;
import br.com.quatelio.cv.color.thresholding.Thresholding;
import br.com.quatelio.cv.gl.AxisY;
import br.com.quatelio.cv.gl.GLImage;
import br.com.quatelio.cv.gl.filter.GLUtil;
import br.com.quatelio.cv.util.BitmapConverter;

import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.util.ArrayList;
import java.util.List;

class ChequeFrontReader extends ChequeBaseReader {
    /**
     * Together with DENOISER_METHODS this gives 2 × 2 = 4 attempts: the threshold method is chosen
     * by index % 2 and the denoiser by index / 2.
     */
    private static final int THRESHOLD_METHODS = 2;
    private static final int DENOISER_METHODS = 2;
    /**
     * An attempt is dropped when the darkness returned by thresholding falls outside [0.04, 0.25].
     */
    private static final float CMC7_MIN_DARKNESS = 0.04f;
    private static final float CMC7_MAX_DARKNESS = 0.25f;
    private static final String LOG_TAG = ChequeFrontReader.class.getSimpleName();
    private byte[] mCMC7Bytes1;
    private byte[] mCMC7Bytes4;
    private byte[] mCMC7BytesTmp;
    private byte[] mCMC7Bytes1cleaned;
    private GLImage mCMC7Image;
    /**
     * Filled once by cropCMC7 and read again by every attempt, so cropCMC7 must run before the
     * first nextOCR.
     */
    private int[] mCMC7Histogram = new int[256];
    private GLBackgroundRemovalFilter mCMC7BackgroundFilter;
    private TessBaseAPI[] mTess = null;
    private List<CharData> mCMC7Characters = new ArrayList<CharData>();
    private List<CharData> mAllCharacters = new ArrayList<CharData>();
    private int mOcrIndex = 0;
    /**
     * Counts attempts rejected for darkness or by the denoiser; failed parses do not add to it.
     */
    private int mHopelessCount = 0;

    public ChequeFrontReader(TessBaseAPI[] tess) {
        mTess = tess;
    }

    @Override
    protected Thresholding buildChequeThresholding() {
        return new MinMaxThresholding(0.115f, 0.125f, 0.145f);
    }

    @Override
    public void init(ChequeBaseOptions options) {
        super.init(options);
        int cmc7width = ((ChequeFrontReaderOptions) options).getCmc7Width();
        int cmc7height = ((ChequeFrontReaderOptions) options).getCmc7Height();
        mCMC7BackgroundFilter = new GLBackgroundRemovalFilter(cmc7width, cmc7height, 20f);
        mCMC7BackgroundFilter.init();
    }

    @Override
    public void release() {
        super.release();
        // The filter is created only in init, so release assumes init has run.
        mCMC7BackgroundFilter.release();
        // The band image exists only after allocate, which may never have been called.
        if (mCMC7Image != null) mCMC7Image.release();
        mCMC7Bytes1 = mCMC7Bytes4 = mCMC7BytesTmp = mCMC7Bytes1cleaned = null;
        releaseTess(mTess);
    }

    static void releaseTess(TessBaseAPI[] tess) {
        for (int i = 0; i < tess.length; i++) {
            if (tess[i] != null) {
                tess[i].end();
                tess[i] = null;
            }
        }
    }

    @Override
    public void allocate(InputData image) {
        super.allocate(image);

        int cmc7width = ((ChequeFrontReaderOptions) mOptions).getCmc7Width();
        int cmc7height = ((ChequeFrontReaderOptions) mOptions).getCmc7Height();
        mCMC7Image = GLUtil.recreateImage(mCMC7Image, cmc7width, cmc7height, GLImage.GL_DYNAMIC_DRAW);
        // The buffers are sized on the first allocate only and reused afterwards, so the band size
        // in the options must stay the same between calls.
        if (mCMC7Bytes4 == null) {
            // Four bytes per pixel to hold the RGBA read from GL; the other three buffers hold one
            // byte per pixel.
            mCMC7Bytes4 = new byte[cmc7width * 4 * cmc7height];
            mCMC7Bytes1 = new byte[cmc7width * cmc7height];
            mCMC7BytesTmp = new byte[cmc7width * cmc7height];
            mCMC7Bytes1cleaned = new byte[cmc7width * cmc7height];
        }
    }

    public void cropCMC7(InputData image) {
        int chequeHeight = mOptions.outputHeight;
        int cmc7X = ((ChequeFrontReaderOptions) mOptions).getCmc7X();
        int cmc7Y = ((ChequeFrontReaderOptions) mOptions).getCmc7Y();
        int cmc7width = ((ChequeFrontReaderOptions) mOptions).getCmc7Width();
        int cmc7height = ((ChequeFrontReaderOptions) mOptions).getCmc7Height();

        //Opengl vai ler a imagem de baixo pra cima.
        int x = cmc7X;
        // Flips the row because GL counts rows from the bottom: with output height 1000, band
        // height 177 and top 794, the read starts at y = 29.
        int y = chequeHeight - cmc7height - cmc7Y;
        mGrayscaleImage.read(mCMC7Bytes4, AxisY.GL, x, y, cmc7width, cmc7height);
        mCMC7Image.write(mCMC7Bytes4);
        mCMC7BackgroundFilter.execute(mCMC7Image, mCMC7Image);
        mCMC7Image.read(mCMC7Bytes4, AxisY.ANDROID);

        // The histogram covers only the centre: for a band 1000 × 177 the rect starts at (250, 17)
        // and is 500 × 143.
        int rectX = (int) (0.25f * cmc7width);
        int rectY = (int) (0.10f * cmc7height);
        int rectW = cmc7width - rectX * 2;
        int rectH = cmc7height - rectY * 2;
        Histogram.calculate(mCMC7Bytes4, mCMC7Histogram, 4, 1, cmc7width, cmc7height, rectX, rectY, rectW, rectH);
    }


    /**
     * Must be called after cropCMC7 and before the attempts, so a new image gets all four attempts
     * again.
     */
    public void beginOCR() {
        mOcrIndex = 0;
        mHopelessCount = 0;
    }

    public boolean hasNextOCR() {
        return mOcrIndex < (THRESHOLD_METHODS * DENOISER_METHODS);
    }

    public OCRResult nextOCR() {
        if (!hasNextOCR()) return null;
        mAllCharacters.clear();
        mCMC7Characters.clear();
        final int cmc7width = ((ChequeFrontReaderOptions) mOptions).getCmc7Width();
        final int cmc7height = ((ChequeFrontReaderOptions) mOptions).getCmc7Height();

        // After two rejected attempts, each remaining attempt returns an empty result without
        // work. For example, if attempts 0 and 1 both fail on darkness, attempts 2 and 3 come back
        // empty at once.
        if (mHopelessCount >= THRESHOLD_METHODS) {
            Log.w(LOG_TAG, "Bad CMC7 (tried too many time)");
            mOcrIndex++;
            return OCRResult.newEmpty(mOcrIndex - 1);
        }

        final HistogramBasedThresholding thresholding = createThresholding(mOcrIndex);
        final int thresh = thresholding.find(mCMC7Histogram);

        final float darkness = Thresholding.execute(mCMC7Bytes4, mCMC7Bytes1, cmc7width, cmc7height, 4, 1, thresh);

        if (darkness < CMC7_MIN_DARKNESS || darkness > CMC7_MAX_DARKNESS) {
            Log.w(LOG_TAG, "Bad CMC7 darkness: " + darkness);
            mOcrIndex++;
            mHopelessCount++;
            return OCRResult.newEmpty(mOcrIndex - 1);
        }

        final Denoiser denoiser = createDenoiser(mOcrIndex);
        if (!denoiser.denoise(mCMC7Bytes1, mCMC7Bytes1cleaned, cmc7width, cmc7height, mCMC7BytesTmp)) {
            Log.w(LOG_TAG, "Bad CMC7 image");
            mOcrIndex++;
            mHopelessCount++;
            return OCRResult.newEmpty(mOcrIndex - 1);
        }

        System.arraycopy(mCMC7Bytes1cleaned, 0, mCMC7Bytes1, 0, cmc7width * cmc7height);

        CMC7 cmc7 = null;
        CMC7StringParser parser = new CMC7StringParser();
        // One slot for each character of a parsed line; it is filled by the parser and later
        // mapped onto character data.
        int[] charIndices = new int[34];
        double orientation = Double.NaN;
        CharData[] characters = null;
        CharData[] validCharacters = null;
        String text = null;
        int confidence = 0;
        int[] wordConfidences = null;
        // Try each Tesseract instance until one yields a valid CMC7 line
        for (int i = 0; i < mTess.length; i++) {
            // The first instance always runs; the others run only while no line has parsed yet.
            if (cmc7 != null) break;
            mTess[i].setVariable("assume_fixed_pitch_char_segment", "1");
            mTess[i].setPageSegMode(TessBaseAPI.PageSegMode.PSM_SINGLE_BLOCK);
            mTess[i].setImage(mCMC7Bytes1cleaned, cmc7width, cmc7height, 1, cmc7width);

            // text and the confidences are overwritten by each instance that runs, so they come
            // from the last one tried.
            text = mTess[i].getUTF8Text();
            confidence = mTess[i].meanConfidence();
            wordConfidences = mTess[i].wordConfidences();

            ResultIterator it = mTess[i].getResultIterator();
            // Walks the text lines until one parses. The list passed to angle is the one later
            // indexed through charIndices.
            do {
                String line = it.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE);
                cmc7 = line != null ? parser.parseLine(line, charIndices) : null;
                if (cmc7 != null)
                    orientation = ChequeTessUtil.angle(it, line.length(), mCMC7Characters);
            } while (cmc7 == null && it.next(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE));

            // The full character list comes only from the first instance. begin rewinds the
            // iterator, which the line loop has moved on.
            if (i == 0) {
                it.begin();
                ChequeTessUtil.listChars(it, mAllCharacters);
                characters = mAllCharacters.toArray(new CharData[mAllCharacters.size()]);
            }
            // The iterator is freed and the instance cleared so the next instance or attempt
            // starts from a blank state.
            it.free();
            mTess[i].clear();
        }
        // The index moves on before the result is built, so mOcrIndex - 1 is the number of this
        // attempt, from 0 to 3.
        mOcrIndex++;
        if (cmc7 != null) {
            validCharacters = new CharData[34];
            for (int i = 0; i < charIndices.length; i++) {
                int idx = charIndices[i];
                // Slot 0 is -1 when the line was read without its opening c1.
                validCharacters[i] = idx >= 0 ? mCMC7Characters.get(idx) : null;
            }
        }

        return new OCRResult(cmc7, text, confidence, wordConfidences, characters, validCharacters, orientation, mOcrIndex - 1);
    }

    /**
     * Index 0 and 2 use MinMaxThresholding; index 1 and 3 use BalancedThresholding.
     */
    private HistogramBasedThresholding createThresholding(int ocrIndex) {
        HistogramBasedThresholding thresholding;
        switch (ocrIndex % THRESHOLD_METHODS) {
            case 0:
                thresholding = new MinMaxThresholding(0.110f, 0.130f, 0.150f);
                break;
            default:
                thresholding = new BalancedThresholding();
                break;
        }
        return thresholding;
    }

    /**
     * Indices 0 and 1 use DenoiserBase; indices 2 and 3 use DenoiserNone.
     */
    private Denoiser createDenoiser(int ocrIndex) {
        Denoiser denoiser;
        switch (ocrIndex / THRESHOLD_METHODS) {
            case 0:
                denoiser = new DenoiserBase(mOptions.dpi);
                break;
            default:
                denoiser = new DenoiserNone(mOptions.dpi);
                break;
        }
        return denoiser;
    }

    /**
     * Returns false only when allocate has not yet created the cleaned buffer. Otherwise the
     * bitmap gets the last cleaned band.
     */
    boolean getCMC7Image(Bitmap output) {
        boolean changed = false;
        if (mCMC7Bytes1cleaned != null) {
            BitmapConverter.grayToBitmap(mCMC7Bytes1cleaned, output);
            changed = true;
        }
        return changed;
    }

    static class Local {
        String str;
        int[] bounds;
    }
}
