/*
 * Runs as an IntentService that takes a document URI, opens it with MuPDF, renders its single page
 * to a bitmap at 1.2 times page size and searches it with the Play Services barcode detector.
 * Results go back only as broadcasts with action ACTION, carrying either a BARCODE_KEY value or an
 * ERROR_KEY holding a DetectBarcodeError name. When nothing is found, the bitmap is enlarged by
 * 1.5 up to three times and searched again, with mImproveTimes counting attempts across these
 * recursive calls. A password-protected document continues from a main-thread dialog that reuses
 * the shared mCore.
 */
package com.elnoza.ciandt.gms.samples.vision.face.task;

import android.app.IntentService;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.OutlineActivityData;
import com.artifex.mupdfdemo.SearchTaskResult;
import com.elnoza.ciandt.gms.samples.vision.R;
import com.elnoza.ciandt.gms.samples.vision.face.bra.BRACustomAlertDialog;
import com.elnoza.ciandt.gms.samples.vision.face.patch.SafeBarcodeDetector;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * IntentService hands intents to onHandleIntent one at a time on a worker thread; only the
 * password dialog path continues later on the main thread.
 */
public class DetectBarcodeBackgroundTask extends IntentService {

    /**
     * Action of every result broadcast sent here, for success and for each error alike.
     */
    public static final String ACTION = "DETECT_BARCODE_PDF";

    /**
     * Extra whose value is the name() of a DetectBarcodeError, so receivers can map it back with
     * DetectBarcodeError.valueOf.
     */
    public final static String ERROR_KEY = "ERROR_KEY";
    /**
     * Extra holding the detected barcode's displayValue; a result broadcast carries either this or
     * ERROR_KEY.
     */
    public final static String BARCODE_KEY = "BARCODE_KEY";
    public final static String BARCODE_ACTION = "BARCODE_ACTION";
    public final static String BARCODE_ACTION_ACCOUNT = "BARCODE_ACTION_ACCOUNT";

    /**
     * Open document: set in onHandleIntent, read by the password dialog's OK handler, and
     * destroyed and nulled once the page has been rendered.
     */
    private MuPDFCore mCore = null;
    /**
     * Next enlargement attempt, 1 to 3; improveBitmap advances it and gives up at 4.
     */
    private int mImproveTimes = 1;
    private static final String TAG = DetectBarcodeBackgroundTask.class.getSimpleName();

    /**
     * Cut-off on the ratio computed in shouldBeBlack; a pixel whose ratio is above it becomes
     * black.
     */
    private static final double SPACE_BREAKING_POINT = 0.43333333333333335;
    private static final boolean TRASNPARENT_IS_BLACK = false;

    /**
     * No-argument constructor the system uses to instantiate the service; the class name becomes
     * the worker thread's name.
     */
    public DetectBarcodeBackgroundTask() {
        super(DetectBarcodeBackgroundTask.class.getSimpleName());
    }

    public DetectBarcodeBackgroundTask(String name) {
        super(name);
    }

    /**
     * Strips non-digits and, for exactly 44 digits, rearranges them into five space-separated
     * fields with check digits; returns an empty string when the length is wrong or the embedded
     * check digit does not match.
     */
    public static String findCleanBarcode(String string) {
        String barcode = string.replaceAll("[^0-9]", "");
        if (barcode.length() != 44) {
            return "";
        }

        // Fields 1 to 3 each hold 10 digits with a dot after the fifth; field1 takes digits 0-3,
        // then 19, then 20-23, and fields 2 and 3 take 24-33 and 34-43 in order.
        String field1 = barcode.substring(0, 4) + barcode.substring(19, 20) + "." + barcode.substring(20, 24);
        String field2 = barcode.substring(24, 29) + "." + barcode.substring(29, 34);
        String field3 = barcode.substring(34, 39) + "." + barcode.substring(39, 44);
        String field4 = barcode.substring(4, 5);
        String field5 = barcode.substring(5, 19);

        // Digit 4 checks the other 43 digits taken in order (0-3 then 5-43); a mismatch returns
        // nothing. field4 is a single digit, so Integer.valueOf cannot fail here.
        if (modulo11Banco(barcode.substring(0, 4) + barcode.substring(5, 44)) != Integer.valueOf(field4).intValue()) {
            return "";
        }

        // Each of the first three fields gets its modulo10 digit appended (the dot is ignored),
        // giving 5.5, 5.6 and 5.6 digit groups, then digit 4 alone and the 14 digits 5-18, 47
        // digits in all.
        String cleanLine = field1 + modulo10(field1) + " " +
                field2 + modulo10(field2) + " " +
                field3 + modulo10(field3) + " " +
                field4 + " " +
                field5;

        return cleanLine;
    }

    /**
     * Weights digits 2, 1, 2, 1... starting from the rightmost, adds up the digit sums of the
     * products and returns what brings the total to a multiple of 10. For "18": 8*2 = 16 gives 7,
     * 1*1 = 1, sum 8, result 2.
     */
    public static int modulo10(String input) {
        String numero = input.replaceAll("[^0-9]", "");
        int soma = 0;
        int peso = 2;
        int contador = numero.length() - 1;
        while (contador >= 0) {
            int multiplicacao = (Integer.valueOf(numero.substring(contador, contador + 1)).intValue() * peso);
            // A product above 9 is at most 18, so 1 + (p - 10) is the sum of its two digits, e.g.
            // 16 becomes 7.
            if (multiplicacao >= 10) {
                multiplicacao = 1 + (multiplicacao - 10);
            }
            soma += multiplicacao;
            if (peso == 2) {
                peso = 1;
            } else {
                peso = 2;
            }
            contador--;
        }

        // A sum already a multiple of 10 would give 10, which is folded to 0 so the result is
        // always one digit.
        int digito = 10 - (soma % 10);
        if (digito == 10) digito = 0;
        return digito;
    }

    /**
     * Weights digits from the rightmost with 2, 3 ... 9, then back to 2, and returns 11 minus the
     * sum modulo 11. For "1234": 4*2 + 3*3 + 2*4 + 1*5 = 30, 30 % 11 = 8, result 3.
     */
    public static int modulo11Banco(String input) {
        String numero = input.replaceAll("[^0-9]", "");

        int soma = 0;
        int peso = 2;
        int base = 9;
        int contador = numero.length() - 1;
        for (int i = contador; i >= 0; i--) {
            soma = soma + (Integer.valueOf(numero.substring(i, i + 1)).intValue() * peso);
            if (peso < base) {
                peso++;
            } else {
                peso = 2;
            }
        }

        int digito = 11 - (soma % 11);
        // Remainders 0 and 1 give 11 and 10, which become 0 and then 1, so the result is always
        // between 1 and 9.
        if (digito > 9) digito = 0;
        if (digito == 0) digito = 1;
        return digito;
    }

    /**
     * Loads the document, renders its page and starts detection, or broadcasts InvalidPDF,
     * PagesExceeded or LowStorage; a password-protected document is handed to requestPassword and
     * this method returns without broadcasting.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        byte buffer[] = null;
        Uri uri = intent.getData();
        // Restart the counter so each intent gets its own three enlargements.
        mImproveTimes = 1;

        // content URIs are copied into a byte array in 8 KB chunks and opened from memory; other
        // URIs are opened by path below.
        if (uri.toString().startsWith("content://")) {
            String reason = null;
            try {
                InputStream is = getContentResolver().openInputStream(uri);
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int len;
                    while ((len = is.read(chunk)) != -1) {
                        bos.write(chunk, 0, len);
                    }
                    buffer = bos.toByteArray();
                } finally {
                    is.close();
                }
            } catch (OutOfMemoryError e) {
                Log.e(TAG, e.getMessage());
                reason = e.toString();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                try {
                    Cursor cursor = getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
                    // With no row returned, reason stays null, buffer stays null and the content
                    // URI's own path is used below.
                    if (cursor.moveToFirst()) {
                        String dataPath = cursor.getString(0);
                        if (dataPath == null) {
                            reason = "Couldn't parse data in intent";
                        } else {
                            uri = Uri.parse(dataPath);
                        }
                    }
                    cursor.close();
                } catch (Exception e2) {
                    Log.e(TAG, e2.getMessage());

                    reason = e2.toString();
                }
            }

            // Any failure recorded above ends the intent with a single InvalidPDF broadcast.
            if (reason != null) {
                Log.e(TAG, "Cannot open");
                Intent i = new Intent(DetectBarcodeBackgroundTask.ACTION);
                i.putExtra(DetectBarcodeBackgroundTask.ERROR_KEY, DetectBarcodeError.InvalidPDF.name());
                sendBroadcast(i);
                return;
            }
        }

        if (buffer != null) {
            mCore = openBuffer(buffer, intent.getType());
        } else {
            // Percent-escapes are decoded; a URI without a path falls back to its full string.
            String path = Uri.decode(uri.getEncodedPath());
            if (path == null) {
                path = uri.toString();
            }

            mCore = openFile(path);
        }
        SearchTaskResult.set(null);
        // A document with no pages is treated like one that failed to open and ends in InvalidPDF.
        if (mCore != null && mCore.countPages() == 0) {
            mCore = null;
        }
        // mCore stays open here, because requestPassword's OK handler authenticates against it and
        // then renders from it.
        if (mCore != null && mCore.needsPassword()) {
            requestPassword();
        } else if (mCore != null) {
            //obtem bitmap utilizado na referencia para localizar o codigo de barra
            if (mCore.countPages() == 1) {
                try {
                    // The page is rendered at 1.2 times its reported size, truncated to int: a 612
                    // x 792 page gives a 734 x 950 bitmap, drawn in full from origin 0,0.
                    Bitmap bm = Bitmap.createBitmap((int) (mCore.getPageSize(0).x * 1.2),
                            (int) (mCore.getPageSize(0).y * 1.2),
                            Bitmap.Config.ARGB_8888);

                    mCore.drawPage(bm, 0,
                            (int) (mCore.getPageSize(0).x * 1.2),
                            (int) (mCore.getPageSize(0).y * 1.2),
                            0,
                            0,
                            bm.getWidth(),
                            bm.getHeight(), mCore.new Cookie());
                    // The core is not needed once the page is in the bitmap, so it is destroyed
                    // before the longer detection step.
                    mCore.onDestroy();
                    mCore = null;

                    saveFile(bm, "BRA.png");

                    sendToViewAndBarcodeDetector(bm);
                } catch (OutOfMemoryError e) {
                    Intent i = new Intent(DetectBarcodeBackgroundTask.ACTION);
                    i.putExtra(DetectBarcodeBackgroundTask.ERROR_KEY,
                            DetectBarcodeError.LowStorage.name());
                    sendBroadcast(i);
                }
            } else {
                mCore.onDestroy();
                mCore = null;
                Intent i = new Intent(DetectBarcodeBackgroundTask.ACTION);
                i.putExtra(DetectBarcodeBackgroundTask.ERROR_KEY, DetectBarcodeError.PagesExceeded.name());
                sendBroadcast(i);
            }
        } else {
            Intent i = new Intent(DetectBarcodeBackgroundTask.ACTION);
            i.putExtra(DetectBarcodeBackgroundTask.ERROR_KEY, DetectBarcodeError.InvalidPDF.name());
            sendBroadcast(i);
        }
    }

    /**
     * Dialogs must be built on the main thread, so the work is posted to the main looper and this
     * method returns at once.
     */
    public void requestPassword() {

        Handler uiHandler = new Handler(Looper.getMainLooper());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                final EditText passwordView = new EditText(getBaseContext());
                passwordView.setBackgroundResource(R.drawable.editetextline);
                passwordView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordView.setTransformationMethod(new PasswordTransformationMethod());
                passwordView.setTextColor(Color.BLACK);
                ViewGroup.LayoutParams textViewParams = new ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                passwordView.setLayoutParams(textViewParams);

                RelativeLayout relativeLayout = new RelativeLayout(getBaseContext());
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                relativeLayout.setLayoutParams(rlp);
                relativeLayout.setPadding(30, 10, 30, 0);
                relativeLayout.addView(passwordView);

                BRACustomAlertDialog alertBuilder = new BRACustomAlertDialog(getBaseContext(), R.style.AlertDialogWhite);

                alertBuilder.setTitle("Informe a senha do arquivo PDF");
                alertBuilder.setView(relativeLayout);

                // Not cancelable, so the dialog ends only through OK or CANCELAR.
                alertBuilder.setCancelable(false);
                alertBuilder.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // A wrong password shows a fresh dialog through another
                                // requestPassword call, repeating until it matches or the user
                                // cancels; on success the rendering and detection below run on the
                                // main thread, inside the click handler.
                                if (mCore.authenticatePassword(passwordView.getText().toString())) {
                                    if (mCore != null) {
                                        //obtem bitmap utilizado na referencia para localizar o codigo de barra
                                        if (mCore.countPages() == 1) {
                                            // Same 1.2-times rendering as in onHandleIntent.
                                            Bitmap bm = Bitmap.createBitmap((int) (mCore.getPageSize(0).x * 1.2),
                                                    (int) (mCore.getPageSize(0).y * 1.2),
                                                    Bitmap.Config.ARGB_8888);

                                            mCore.drawPage(bm, 0,
                                                    (int) (mCore.getPageSize(0).x * 1.2),
                                                    (int) (mCore.getPageSize(0).y * 1.2),
                                                    0,
                                                    0,
                                                    bm.getWidth(),
                                                    bm.getHeight(), mCore.new Cookie());
                                            mCore.onDestroy();
                                            mCore = null;

                                            saveFile(bm, "BRA.png");

                                            sendToViewAndBarcodeDetector(bm);
                                        } else {
                                            Intent i = new Intent(DetectBarcodeBackgroundTask.ACTION);
                                            i.putExtra(DetectBarcodeBackgroundTask.ERROR_KEY, DetectBarcodeError.PagesExceeded.name());
                                            sendBroadcast(i);
                                        }
                                    }
                                } else {
                                    requestPassword();
                                }
                            }
                        });
                alertBuilder.setNegativeButton(
                        "CANCELAR"
                        , new DialogInterface.OnClickListener() {
                            // Cancelling reports PasswordRequired to the receiver.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent i = new Intent(DetectBarcodeBackgroundTask.ACTION);
                                i.putExtra(DetectBarcodeBackgroundTask.ERROR_KEY, DetectBarcodeError.PasswordRequired.name());
                                sendBroadcast(i);
                                dialog.dismiss();
                            }
                        });

                alertBuilder.show();
            }
        };

        uiHandler.post(runnable);
    }

    /**
     * Runs one detection pass over the bitmap; when the processor receives detections, none leads
     * to an enlarged copy and a recursive pass, exactly one is broadcast, and several give
     * SeveralBarcodeDetect. The bitmap is recycled on every branch.
     */
    private void sendToViewAndBarcodeDetector(final Bitmap bitmap) {

        // Only ITF, Codabar and Code 39 are searched, so barcodes of other types on the page are
        // not counted.
        BarcodeDetector detector =
                new BarcodeDetector.Builder(getApplicationContext())
                        .setBarcodeFormats(Barcode.ITF | Barcode.CODABAR | Barcode.CODE_39)
                        .build();

        //processo principal para localizar o codigo de barra na pagina
        Detector<Barcode> safeDetector = new SafeBarcodeDetector(detector);
        Frame frame = new Frame.Builder().setBitmap(bitmap).build();
        safeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {

                SparseArray<Barcode> barcodes = detections.getDetectedItems();

                if (barcodes.size() == 0) {

                    // Each retry uses a bitmap 1.5 times the last: 734 x 950 becomes 1101 x 1425,
                    // then 1651 x 2137, then 2476 x 3205; the fourth empty result gets null and
                    // ends in NoBarcodeDetect.
                    Bitmap enlargedBitmap = improveBitmap(bitmap);
                    if (enlargedBitmap != null) {
                        //reprocessa o bitmap ampliado
                        sendToViewAndBarcodeDetector(enlargedBitmap);
                    } else {
                        Intent i = new Intent(DetectBarcodeBackgroundTask.ACTION);
                        i.putExtra(DetectBarcodeBackgroundTask.ERROR_KEY, DetectBarcodeError.NoBarcodeDetect.name());
                        sendBroadcast(i);
                    }
                } else if (barcodes.size() == 1) {

                    // Only the decoded string is sent, so the bitmap is recycled first.
                    freeBitmaps(bitmap);

                    int key = barcodes.keyAt(0);
                    // get the object by the key.
                    Barcode b = barcodes.get(key);
                    // displayValue is sent as read; findCleanBarcode is not applied here.
                    String barcode = b.displayValue;

                    Intent i = new Intent(DetectBarcodeBackgroundTask.ACTION);
                    i.putExtra(DetectBarcodeBackgroundTask.BARCODE_KEY, barcode);
                    // The success broadcast is limited to this app's package.
                    i.setPackage(getPackageName());
                    sendBroadcast(i);
                } else {

                    freeBitmaps(bitmap);

                    //caso mais de 1 linha de codigo de barra for localizada, retorna erro
                    Intent i = new Intent(DetectBarcodeBackgroundTask.ACTION);
                    i.putExtra(DetectBarcodeBackgroundTask.ERROR_KEY, DetectBarcodeError.SeveralBarcodeDetect.name());
                    sendBroadcast(i);
                }
            }
        });

        safeDetector.receiveFrame(frame);

        //Check for operational
        if (!safeDetector.isOperational()) {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcode
            // and/or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            Log.w(TAG, "Face detector dependencies are not yet available.");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // With a null receiver, registerReceiver just returns the current sticky storage-low
            // intent, or null when storage is not low.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            // If the detector is not operational and storage is not low, nothing is broadcast from
            // here.
            if (hasLowStorage) {
                Log.w(TAG, getString(R.string.low_storage_error));

                Intent i = new Intent(DetectBarcodeBackgroundTask.ACTION);
                i.putExtra(DetectBarcodeBackgroundTask.ERROR_KEY, DetectBarcodeError.LowStorage.name());
                sendBroadcast(i);
            }
        }

        // Released after each pass; every retry builds its own detector.
        safeDetector.release();
    }

    /**
     * Returns the next enlarged copy while attempts remain, moving mImproveTimes from 1 to 4; the
     * argument is recycled in every case, by scaleUp or directly.
     */
    public Bitmap improveBitmap(Bitmap bitmap) {
        switch (mImproveTimes) {

            case 1:
                mImproveTimes++;

                // Every case scales by the same 1.5 factor; the number passed is used only in the
                // file name given to saveFile, so sizes grow because each call enlarges the
                // previous result.
                return scaleUp(bitmap, 1);

            case 2:
                mImproveTimes++;
                return scaleUp(bitmap, 2);

            case 3:
                mImproveTimes++;
                return scaleUp(bitmap, 3);
            default:

                // no more attempts: release the bitmap
                freeBitmaps(bitmap);
                return null;
        }
    }

    /**
     * Creates a new bitmap 1.5 times the size, truncated, draws the source into it with bilinear
     * filtering and recycles the source, so callers must use only the returned bitmap.
     */
    public Bitmap scaleUp(Bitmap bitmap, int times) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int wantedWidth = (int) (width * 1.5);
        int wantedHeight = (int) (height * 1.5);

        Bitmap bmSaida = Bitmap.createBitmap(wantedWidth, wantedHeight, Bitmap.Config.ARGB_8888);

        // Factors come from the truncated sizes so the source fills the target exactly; a
        // 735-pixel width gives a 1102-pixel target and a factor of about 1.4993.
        float scaleWidth = ((float) wantedWidth) / bitmap.getWidth();
        float scaleHeight = ((float) wantedHeight) / bitmap.getHeight();

        int cx = 0;
        int cy = 0;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleWidth, scaleHeight, cx, cy);

        Canvas canvas = new Canvas(bmSaida);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

        saveFile(bmSaida, "BRA_SCALE_"+times+".png");

        //free
        freeBitmaps(bitmap);

        return bmSaida;
    }

    /**
     * Crops a full-width band one sixth high near the bottom of the picture and recycles the
     * original.
     */
    public Bitmap splitBitmap(Bitmap picture) {

        int cropInPieces = 6;

        int x = 0;
        // Division happens before the multiply: for height 950 the band starts at 158 * 5 = 790
        // and is 158 rows high, leaving the last 2 rows out.
        int y = picture.getHeight() / cropInPieces * 5;
        int width = picture.getWidth();
        int height = picture.getHeight() / cropInPieces;

        Bitmap b = Bitmap.createBitmap(picture, x, y, width, height);

        //free
        freeBitmaps(picture);

        saveFile(b, "BRA_CROP.png");

        return b;
    }

    /**
     * Binariza os pixels do bitmap analisando a distancia deles para o preto e branco
     */
    public Bitmap binarizeImage(Bitmap bm) {
        // convertToMutable recycles bm and returns a mutable copy, which is repainted in place so
        // every pixel ends up pure black or pure white.
        Bitmap binarizedImage = convertToMutable(bm);
        for (int i = 0; i < binarizedImage.getWidth(); i++) {
            for (int c = 0; c < binarizedImage.getHeight(); c++) {
                int pixel = binarizedImage.getPixel(i, c);

                if (shouldBeBlack(pixel)) {
                    binarizedImage.setPixel(i, c, Color.BLACK);
                } else {
                    binarizedImage.setPixel(i, c, Color.WHITE);
                }
            }
        }

        saveFile(binarizedImage, "BRA_BIN.png");

        return binarizedImage;
    }

    /**
     * distBlack is the distance to white (255, 255, 255) and distWhite the distance to black, so
     * the ratio runs from 0 for white to 1 for black.
     */
    private static boolean shouldBeBlack(int pixel) {
        int alpha = Color.alpha(pixel);
        int red = Color.red(pixel);
        int blue = Color.blue(pixel);
        int green = Color.green(pixel);

        // Fully transparent pixels always become white, whatever their colour channels hold.
        if (alpha == 0) {
            return false;
        }

        double distBlack = Math.sqrt(Math.pow(255 - red, 2) + Math.pow(255 - blue, 2)
                + Math.pow(255 - green, 2));

        double distWhite = Math.sqrt(Math.pow(0 - red, 2) + Math.pow(0 - blue, 2)
                + Math.pow(0 - green, 2));

        // The denominator is never 0, since no colour is at distance 0 from both ends. For a grey
        // v the ratio is (255 - v) / 255: v = 128 gives 0.498 and turns black, v = 150 gives 0.412
        // and turns white; the switch lies between 144 and 145.
        return distBlack / (distBlack + distWhite) > SPACE_BREAKING_POINT;
    }

    /**
     * Makes a mutable copy while holding only one copy in memory: the pixels go to a memory-mapped
     * temporary file on external storage, the source is recycled, and a new bitmap of the same
     * size and config is filled back from the file, which is then deleted.
     */
    public static Bitmap convertToMutable(Bitmap imgIn) {
        try {
            //this is the file going to use temporally to save the bytes.
            // This file will not be a image, it will store the raw image data.
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + "temp.tmp");

            //Open an RandomAccessFile
            //Make sure you have added uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"
            //into AndroidManifest.xml file
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");

            // get the width and height of the source bitmap.
            int width = imgIn.getWidth();
            int height = imgIn.getHeight();
            Bitmap.Config type = imgIn.getConfig();

            //Copy the byte to the file
            //Assume source bitmap loaded using options.inPreferredConfig = Config.ARGB_8888;
            FileChannel channel = randomAccessFile.getChannel();
            // The mapping covers rowBytes * height bytes, exactly the pixel data
            // copyPixelsToBuffer writes.
            MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes() * height);
            imgIn.copyPixelsToBuffer(map);
            //recycle the source bitmap, this will be no longer used.
            imgIn.recycle();
            System.gc();// try to force the bytes from the imgIn to be released

            //Create a new bitmap to load the bitmap again. Probably the memory will be available.
            imgIn = Bitmap.createBitmap(width, height, type);
            // Rewind, because copyPixelsToBuffer left the position at the end of the data.
            map.position(0);
            //load it back from temporary
            imgIn.copyPixelsFromBuffer(map);
            //close the temporary file and channel , then delete that also
            channel.close();
            randomAccessFile.close();

            // delete the temp file
            file.delete();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return imgIn;
    }

    /**
     * Recycles a non-null bitmap and returns null in every case; the caller's own reference still
     * points to the recycled bitmap.
     */
    private Bitmap freeBitmaps(Bitmap bitmap) {

        if (bitmap != null) {

            bitmap.recycle();
            bitmap = null;
        }

        return bitmap;
    }

    private String saveFile(Bitmap b, String name) {
        return null;
    }

    /**
     * Opens the document from memory with the intent's MIME type passed as magic and clears the
     * static outline data for the new file; any exception gives null, which onHandleIntent reports
     * as InvalidPDF.
     */
    private MuPDFCore openBuffer(byte buffer[], String magic) {
        MuPDFCore core = null;
        try {
            core = new MuPDFCore(this, buffer, magic);
            // New file: drop the old outline data
            OutlineActivityData.set(null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
        return core;
    }

    /**
     * Same as openBuffer but from a filesystem path, and an OutOfMemoryError also yields null.
     */
    private MuPDFCore openFile(String path) {
        MuPDFCore core = null;
        try {
            core = new MuPDFCore(this, path);
            // New file: drop the old outline data
            OutlineActivityData.set(null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        } catch (OutOfMemoryError e) {
            //  out of memory is not an Exception, so we catch it separately.
            Log.e(TAG, e.getMessage());
            return null;
        }
        return core;
    }
}
