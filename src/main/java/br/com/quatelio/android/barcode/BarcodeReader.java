/*
 * Drives a camera for barcode reading in two capture modes. In real time, each preview frame goes
 * to a background reader thread while a periodic autofocus loop runs; in picture mode, a photo is
 * optionally focused, then taken, scaled, cropped and posted to the same thread. Results, errors
 * and cancellations come back as messages tagged with a capture mode to a handler, which drops any
 * whose mode is no longer current. startCapture must come before any frame, picture or focus call,
 * and stopCapture closes both camera and thread. While mIsBusy is set, new preview frames are
 * answered with a busy cancellation instead of being decoded.
 */
package br.com.quatelio.android.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import br.com.quatelio.android.camera.view.CameraSpace;
import br.com.quatelio.android.camera.view.CenterCropper;
import br.com.quatelio.android.camera.view.ICameraCropper;
import br.com.quatelio.android.camera.view.SurfaceViewModo;

import com.google.zxing.DecodeHintType;
import com.google.zxing.Reader;
import com.google.zxing.Result;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Responsible for opening a reasonable camera, configuring it to read barcodes and letting its
 * holder know what are the calibrated dimensions to crop the image.
 */
public class BarcodeReader {
    private static final boolean DEBUG = false;
    private static final String DECODED_IMG = "decoded img";
    private static final String LOG_TAG = "BarcodeReader";

    /**
     * Message codes for mHandler; createMessage stores the error code in arg1 and the capture
     * mode's intValue in arg2.
     */
    private static final int MSG_AUTOFOCUS = 1;
    private static final int MSG_READ_SUCCESS = 10;
    private static final int MSG_READ_ERROR = 11;
    private static final int MSG_READ_CANCELED = 12;

    /**
     * Status codes passed to BarcodeReaderCallback.barcodeFailed; the deprecated names below share
     * the same values.
     */
    public static final int NO_ERROR = 0;
    public static final int ERROR_READ = 1;
    public static final int ERROR_MEMORY = 2;
    public static final int ERROR_FOCUS = 3;
    public static final int ERROR_VALIDATION = 4;
    public static final int ERROR_INVALID_FORMAT = 5;
    public static final int ERROR_IS_BUSY = 6;

    @Deprecated
    public static final int ERRO_LEITURA = 1;
    @Deprecated
    public static final int ERRO_MEMORIA = 2;
    @Deprecated
    public static final int ERRO_SEM_FOCO = 3;
    @Deprecated
    public static final int ERRO_VALIDACAO = 4;
    @Deprecated
    public static final int ERRO_FORMATO_INVALIDO = 5;
    @Deprecated
    public static final int ERRO_OCUPADO = 6;

    private Handler mHandler = null;
    private CameraHolder mCameraHolder = null;
    private BarcodeReaderThread mThread = null;
    /**
     * Delay in milliseconds between one real-time autofocus result and the next focus request.
     */
    public long mAutoFocusInterval = 2200;
    /**
     * Set while a real-time frame or a cropped picture has been posted to the reader thread; the
     * handler clears it on success or error, and setCaptureMode clears it too.
     */
    private boolean mIsBusy = false;

    private WeakReference<BarcodeReaderCallback> callback;
    private CaptureMode mCaptureMode = CaptureMode.RealTime;
    private BarcodeCropParams mCropParams;
    private ICameraCropper mCropper;
    private Reparador mReparador;
    private Validador mValidador;
    private Hashtable<DecodeHintType, Object> mOriginalHints;
    private Reader mOriginalReader;

    private boolean mHasReadSuccessfully = false;

    /**
     * Text of the last unconfirmed real-time decode; a real-time success is reported only when the
     * next decoded text equals it, ignoring case.
     */
    private String firstBarcodeSuccess;

    public BarcodeReader(Context context,
                         BarcodeReaderCallback callback,
                         Reader barcodeReader,
                         Hashtable<DecodeHintType, Object> hints,
                         BarcodeCropParams cropParams) {
        // ReaderHandler uses the default Handler constructor, so it binds to the looper of the
        // thread building this reader, and all callbacks run there.
        mHandler = new ReaderHandler(this);
        mCameraHolder = new CameraHolder(context);
        this.callback = new WeakReference<BarcodeReaderCallback>(callback);

        // Without crop params, the crop area is built from the default display's full width and
        // height.
        if (cropParams == null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int w = display.getWidth();
            int h = display.getHeight();

            cropParams = new BarcodeCropParams(1, new Point(w, h), 0);
        }
        mCropParams = cropParams;
        mIsBusy = false;
        mReparador = null;
        mOriginalReader = barcodeReader;
        // Copies the hints so later changes to the caller's table do not reach the reader thread;
        // a null table throws here.
        mOriginalHints = new Hashtable<DecodeHintType, Object>(hints);
    }

    public BarcodeReaderCallback getCallback() {
        // Only a weak reference is held, so this returns null once the callback object has been
        // collected.
        return callback != null ? callback.get() : null;
    }

    /**
     * Checa se a camera ja foi aberta
     *
     * @return Retorna true se possui camera
     */
    public boolean hasCamera() {
        return mCameraHolder.hasCamera();
    }

    public Camera.Parameters getCameraParameters() {
        // Reads the camera field directly, so it needs the camera opened by startCapture.
        return mCameraHolder.camera.getParameters();
    }

    public Camera.Size getCameraPreviewSize(){
        return mCameraHolder.camera.getParameters().getPreviewSize();
    }

    public void setAutoFocusInterval(long autoFocusInterval) {
        this.mAutoFocusInterval = autoFocusInterval;
    }

    public long getAutoFocusInterval() {
        return mAutoFocusInterval;
    }

    public CaptureMode getCaptureMode() {
        return mCaptureMode;
    }

    public void setCaptureMode(CaptureMode captureMode) {
        // Setting the current mode again does nothing; otherwise queued messages are dropped
        // before the switch.
        if (captureMode != this.mCaptureMode) {
            this.mCaptureMode = captureMode;
            removeAllMessages();
            final boolean previewCallbackRequired = this.mCaptureMode == CaptureMode.RealTime;

            if (previewCallbackRequired) {
                // With the camera closed there is nothing to resume, so the IOException is only
                // logged; the focus mode and both flags are still reset.
                try {
                    resumeRealTimeCapture();
                } catch (IOException e) {
                    log(Log.WARN, "Camera is closed. Restart not needed.");
                }
            } else {
                pauseRealTimeCapture();
            }

            mCameraHolder.reconfigureFocusMode(this.mCaptureMode);
            mHasReadSuccessfully = false;
            mIsBusy = false;
        }
    }

    /**
     * Altera o método de leitura do Barcode Reader
     *
     * @param tempoReal Se true, o modo de leitura será Real Time. Se false, o modo de leitura será Picture
     * @deprecated Utilize o metodo util {@link BarcodeReader#setCaptureMode(CaptureMode)}
     */
    @Deprecated
    public void setTempoReal(boolean tempoReal) {
        setCaptureMode(tempoReal ? CaptureMode.RealTime : CaptureMode.Picture);
    }

    /**
     * Checks whether the capture is on Real Time mode or not
     *
     * @return Returns true if capture is on Real Time mode, false if Picture.
     * @deprecated Utilize o metodo util {@link BarcodeReader#getCaptureMode()}
     */
    @Deprecated
    public boolean isTempoReal() {
        return this.mCaptureMode == CaptureMode.RealTime;
    }

    public Reparador getReparador() {
        return mReparador;
    }

    public void setReparador(Reparador reparador) {
        this.mReparador = reparador;
    }

    public Validador getValidador() {
        return mValidador;
    }

    public void setValidador(Validador validador) {
        this.mValidador = validador;
    }

    @Deprecated
    public ICameraCropper getSizer() {
        return mCropper;
    }

    public ICameraCropper getCropper() {
        return mCropper;
    }

    public void startCapture(SurfaceHolder surfaceHolder) throws IOException {
        log(Log.DEBUG, "Starting reader");
        // The reader thread starts before the camera opens, so a failed open must release and join
        // it before rethrowing, leaving mThread null.
        mThread = new BarcodeReaderThread(this,
                mOriginalReader,
                mOriginalHints);
        mThread.start();

        try {
            mCameraHolder.open(surfaceHolder,
                    new Point(1000, 0),
                    mCaptureMode);
        } catch (IOException e) {
            mThread.releaseAndJoin();
            mThread = null;
            throw e;
        }
        // The preview starts, then in real time the frame callback and the autofocus loop begin.
        mCameraHolder.startPreview(mCaptureMode);
        resumeRealTimeCapture();

        // Make the cropper always tied to the current SurfaceView size and camera
        final Point viewSize = mCropParams.viewSize;
        final float aspectRatio = mCropParams.aspectRatio;
        final int padding = mCropParams.padding;
        final SurfaceViewModo mode = mCropParams.surfaceViewModo;
        // The cropper is rebuilt on every start from the open camera and the view size, so
        // updateResolution picks up new camera settings.
        final CameraSpace space = new CameraSpace();
        space.init(mCameraHolder.camera, viewSize.x, viewSize.y, mode);
        this.mCropper = new CenterCropper(space, aspectRatio, padding);
    }

    public void stopCapture() {
        log(Log.DEBUG, "Stopping reader");
        // The frame callback is removed before the preview stops and the camera closes; the thread
        // is joined last.
        pauseRealTimeCapture();

        mCameraHolder.stopPreview();
        mCameraHolder.close();
        mThread.releaseAndJoin();
        mThread = null;
    }

    /**
     * Instructs the reader to receive the first one frame.
     *
     * @deprecated Utilize o {@link BarcodeReader#resumeRealTimeCapture()}
     */
    @Deprecated
    public void restartCapture() throws IOException {
        resumeRealTimeCapture();
    }

    /**
     * Instructs the reader to stop receiving more frames.
     *
     * @deprecated Utilize o {@link BarcodeReader#pauseRealTimeCapture()}
     */
    @Deprecated
    public void pauseCapture() {
        pauseRealTimeCapture();
    }

    public void resumeRealTimeCapture() throws IOException {
        // Throws when no camera is open; in Picture mode nothing else happens. In RealTime it
        // clears the success flag, starts the autofocus loop and installs a new frame callback.
        if (!this.mCameraHolder.hasCamera()) {
            throw new IOException("Camera is closed.");
        }

        if (this.mCaptureMode == CaptureMode.RealTime) {
            log(Log.DEBUG, "Resuming real-time capture");
            this.mHasReadSuccessfully = false;
            autoFocusIfRealTime();
            this.mCameraHolder.camera.setPreviewCallback(new NV21PreviewCallback());
        }
    }

    private void pauseRealTimeCapture() {
        log(Log.DEBUG, "Pausing real-time capture.");
        if (this.mCameraHolder.hasCamera()) {
            this.mCameraHolder.camera.setPreviewCallback(null);
        } else {
            log(Log.WARN, "Unexpected null camera on stopPreviewCallback()");
        }
        // cleanPreviewCallbacks runs even when no camera is open.
        this.mCameraHolder.cleanPreviewCallbacks();
    }

    /**
     * Para a captura atual e a reinicia com o surfaceHolder informado
     */
    public void updateResolution(SurfaceHolder surfaceHolder) throws IOException {
        // Full restart: the camera is closed and the thread joined, then both are recreated for
        // the new surface.
        this.stopCapture();
        this.startCapture(surfaceHolder);
    }

    /**
     * Returns true in Picture mode. In RealTime it returns false on a text's first sighting and
     * buffers it, and true when the text matches the buffer; e.g. decodes "ABC", "XYZ", "xyz"
     * yield false, false, true, because each mismatch replaces the buffer.
     */
    private boolean performDoubleCheck(String text) {
        boolean canContinue = true;
        if (mCaptureMode != CaptureMode.Picture && mCaptureMode == CaptureMode.RealTime) {
            if (!text.equalsIgnoreCase(this.firstBarcodeSuccess)) {
                log(Log.INFO, "Buffering first successful barcode.");
                this.firstBarcodeSuccess = text;
                canContinue = false;
            } else {
                log(Log.INFO, "Double check: success.");
            }
        }
        return canContinue;
    }

    private void cleanDoubleCheck() {
        this.firstBarcodeSuccess = null;
    }

    private void removeAllMessages() {
        // Drops queued autofocus, success and error messages and asks the reader thread to drop
        // its own queued work.
        mHandler.removeMessages(MSG_AUTOFOCUS);
        mHandler.removeMessages(MSG_READ_ERROR);
        mHandler.removeMessages(MSG_READ_SUCCESS);

        if (mThread != null) {
            mThread.removeMessages();
        }
    }

    /**
     * Forces the reader to take a picture and analyze it. When the operation is finished, an event
     * of success or error is throw
     */
    public void takePictureAndRead() {
        // Ignored in RealTime; the JPEG arrives in JpegCallback.
        if (this.mCaptureMode == CaptureMode.Picture) {
            mCameraHolder.takePicture(new JpegCallback());
        }
    }

    /**
     * Tries to autofocus before taking the picture and analyze it.
     */
    public void takePictureAndReadWithFocus(final Camera.AutoFocusCallback autoFocusCallback, int autoFocusRetryCount) {
        // Acts only in Picture mode, the same as the other overload with
        // takePictureEvenWithoutFocus set to false.
        if (this.mCaptureMode == CaptureMode.Picture) {
            this.mCameraHolder.setFocusModeAuto();
            focusBeforePicture(autoFocusCallback, autoFocusRetryCount, false);
        }
    }

    /**
     * Tries to autofocus before taking the picture and analyze it.
     */
    public void takePictureAndReadWithFocus(final Camera.AutoFocusCallback autoFocusCallback, int autoFocusRetryCount, final boolean takePictureEvenWithoutFocus) {
        if (this.mCaptureMode == CaptureMode.Picture) {
            this.mCameraHolder.setFocusModeAuto();
            focusBeforePicture(autoFocusCallback, autoFocusRetryCount, takePictureEvenWithoutFocus);
        }
    }

    private void focusBeforePicture(final Camera.AutoFocusCallback autoFocusCallback, final int autoFocusRetryCount, final boolean takePictureEvenWithoutFocus) {
        // Each attempt registers a fresh callback whose hasFinished flag makes it act only on its
        // first call. A retry count of 2 allows up to three focus attempts. After the last failure
        // the picture is taken anyway or ERROR_FOCUS is sent, depending on
        // takePictureEvenWithoutFocus. The caller's callback hears only the final outcome.
        mCameraHolder.autoFocus(new Camera.AutoFocusCallback() {
            private boolean hasFinished = false;

            @Override
            public void onAutoFocus(boolean focused, Camera camera) {
                if (!hasFinished) {
                    this.hasFinished = true;

                    if (focused) {
                        log(Log.INFO, "Autofocus: success. Taking picture...", autoFocusRetryCount);
                        if (autoFocusCallback != null) {
                            autoFocusCallback.onAutoFocus(true, camera);
                        }
                        takePictureAndRead();
                        mCameraHolder.camera.cancelAutoFocus();
                    } else {
                        if (autoFocusRetryCount > 0) {
                            log(Log.WARN, "Failed to autofocus (retry: %d)", autoFocusRetryCount);
                            mCameraHolder.camera.cancelAutoFocus();
                            focusBeforePicture(autoFocusCallback, autoFocusRetryCount - 1, takePictureEvenWithoutFocus);
                        } else {
                            log(Log.WARN, "Failed to autofocus. Giving up...", autoFocusRetryCount);
                            if (autoFocusCallback != null) {
                                autoFocusCallback.onAutoFocus(false, camera);
                            }
                            if (takePictureEvenWithoutFocus) {
                                takePictureAndRead();
                            } else {
                                sendErrorMessage(ERROR_FOCUS, 0, mCaptureMode);
                            }
                            mCameraHolder.camera.cancelAutoFocus();
                        }
                    }
                }
            }
        });
    }

    void sendSuccessMessage(Result rawResult, Bitmap bmpDecoded, CaptureMode captureMode) {
        // The Result travels in obj and the decoded bitmap in the data bundle; sendToTarget posts
        // it to mHandler with no delay.
        Message msg = createMessage(MSG_READ_SUCCESS, 0, captureMode, rawResult);

        Bundle bundle = new Bundle();
        bundle.putParcelable(DECODED_IMG, bmpDecoded);
        msg.setData(bundle);

        msg.sendToTarget();
    }

    void sendErrorMessage(int errorCode, long delay, CaptureMode captureMode) {
        // The mode passed in, not the current one, tags the message, so the handler drops it if
        // the mode has changed since.
        Message msg = createMessage(MSG_READ_ERROR, errorCode, captureMode, null);
        mHandler.sendMessageDelayed(msg, delay);
    }

    void sendCancelMessage(int errorCode, long delay, CaptureMode captureMode) {
        Message msg = createMessage(MSG_READ_CANCELED, errorCode, captureMode, null);
        mHandler.sendMessageDelayed(msg, delay);
    }

    void sendAutofocusMessage(boolean success, long delay) {
        // The success flag is not stored in the message; every autofocus result, failed or not,
        // schedules the next attempt.
        Message msg = createMessage(MSG_AUTOFOCUS, 0, mCaptureMode, null);
        mHandler.sendMessageDelayed(msg, delay);
    }

    private Message createMessage(int what, int errorCode, CaptureMode captureMode, Object obj) {
        Message msg = mHandler.obtainMessage(what);
        msg.arg1 = errorCode;
        msg.arg2 = captureMode.intValue;
        msg.obj = obj;
        return msg;
    }

    // Decodes the picture asynchronous. Returns true if it was posted to the reader thread
    public boolean decodePictureAsync(Bitmap pic) {
        // The bitmap is tagged with Picture mode and paired with the current Reparador.
        BarcodeMessage bm = new BarcodeMessage(pic, mReparador, CaptureMode.Picture);
        return sendDecodeMessageToThread(bm);
    }

    // Decodes a preview asynchronous. Returns true if it was posted to the reader thread
    private boolean decodePreviewAsync(byte[] data, int width, int height) {
        // Copies the cropper's preview rectangle so the message holds its own bounds.
        Rect bounds = new Rect(mCropper.getRectPreview());
        int format = mCameraHolder.previewFormat;

        BarcodeMessage bm = new BarcodeMessage(data, width, height, format, mReparador, bounds, CaptureMode.RealTime);
        return sendDecodeMessageToThread(bm);
    }

    private boolean sendDecodeMessageToThread(BarcodeMessage bm) {
        BarcodeReaderCallback callback = getCallback();
        // The callback sees every frame or picture about to be posted, with its luminance source,
        // binary bitmap, width and height, even when no thread exists; without a thread, the post
        // returns false.
        if (callback != null) {
            callback.previewObtained(bm.getSource(), bm.getBinaryBitmap(), bm.getWidth(), bm.getHeight());
        }

        if (mThread != null) {
            return mThread.postData(bm);
        } else {
            return false;
        }
    }

    private void autoFocusIfRealTime() {
        // Starts one focus; mAutoFocusCallback then queues MSG_AUTOFOCUS after mAutoFocusInterval,
        // and handling that message calls back here. The loop stops once the mode leaves RealTime
        // or no camera is open.
        if (this.mCaptureMode == CaptureMode.RealTime) {
            if (mCameraHolder.hasCamera()) {
                mCameraHolder.autoFocus(mAutoFocusCallback);
            } else {
                log(Log.WARN, "No camera to focus");
            }
        }
    }

    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            log(Log.INFO, "Focused: %s", Boolean.toString(success));
            sendAutofocusMessage(success, mAutoFocusInterval);
        }
    };

    /**
     * Receives captured picture in JPEG format.
     */
    class JpegCallback implements Camera.PictureCallback {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (data == null) {
                // A null JPEG is reported as a memory cancellation, which the handler forwards to
                // barcodeFailed in Picture mode.
                sendCancelMessage(ERROR_MEMORY, 0, CaptureMode.Picture);

            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                Camera.Size pictureSize = mCameraHolder.camera.getParameters().getPictureSize();

                // inSampleSize is the integer ratio of picture width to 960, e.g. 3264 gives 3;
                // widths under 960 give 0, which BitmapFactory treats as 1.
                options.inSampleSize = pictureSize.width / 960;
                Bitmap bmp;
                try {
                    bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                } catch (OutOfMemoryError e) {
                    sendCancelMessage(ERROR_MEMORY, 0, CaptureMode.Picture);
                    return;
                }

                if (bmp == null) {
                    sendCancelMessage(ERROR_INVALID_FORMAT, 0, CaptureMode.Picture);
                } else {
                    // The scale is measured from the decoded bitmap rather than taken from
                    // inSampleSize; e.g. 3200x2400 decoded to 1600x1200 gives 2, so a crop
                    // spanning x 800..2400 maps to 400..1200.
                    final int jScaleX = Math.round((float) pictureSize.width / bmp.getWidth());
                    final int jScaleY = Math.round((float) pictureSize.height / bmp.getHeight());
                    final int jScale = Math.min(jScaleX, jScaleY);

                    Rect rect = mCropper.getRectFoto();

                    // The crop rect is in picture coordinates and moves into bitmap coordinates by
                    // integer division.
                    rect.bottom /= jScale;
                    rect.left /= jScale;
                    rect.right /= jScale;
                    rect.top /= jScale;

                    Bitmap cropped;
                    // When the rounded scale is too small and the rect runs past the bitmap's
                    // right edge, it is recomputed with the exact float ratio; e.g. a ratio of 2.4
                    // rounds to 2 and would overshoot.
                    if (rect.left + rect.width() <= bmp.getWidth()) {
                        cropped = Bitmap.createBitmap(bmp, rect.left, rect.top, rect.width(), rect.height(), null, false);
                    } else {
                        final float ScaleX = (float) pictureSize.width / bmp.getWidth();
                        final float ScaleY = (float) pictureSize.height / bmp.getHeight();
                        final float Scale = Math.min(ScaleX, ScaleY);

                        rect = mCropper.getRectFoto();

                        // Each int coordinate is divided as a float and truncated back by the
                        // compound assignment.
                        rect.bottom /= Scale;
                        rect.left /= Scale;
                        rect.right /= Scale;
                        rect.top /= Scale;
                        cropped = Bitmap.createBitmap(bmp, rect.left, rect.top, rect.width(), rect.height(), null, false);
                    }

                    // The full bitmap is recycled once cropped; mIsBusy then records whether the
                    // cropped picture was posted.
                    bmp.recycle();
                    mIsBusy = decodePictureAsync(cropped);
                    cropped.recycle();
                }
            }
        }
    }

    ;

    class NV21PreviewCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // While a frame is in flight, each new one is cancelled as busy; the handler ignores
            // that cancellation in RealTime.
            if (mIsBusy) {
                sendCancelMessage(ERROR_IS_BUSY, 0, CaptureMode.RealTime);

            } else if (data == null) {
                sendCancelMessage(ERROR_INVALID_FORMAT, 0, CaptureMode.RealTime);

            } else {
                // Busy is raised before posting and then set to the post's result, so a frame the
                // thread refused lets the next one through.
                mIsBusy = true;
                Camera.Size previewSize = camera.getParameters().getPreviewSize();
                mIsBusy = decodePreviewAsync(data, previewSize.width, previewSize.height);
            }
        }
    }

    ;

    static class ReaderHandler extends Handler {
        /**
         * Holds the reader weakly so queued messages do not keep it alive; messages arriving after
         * it is collected are dropped.
         */
        private WeakReference<BarcodeReader> mReader;

        public ReaderHandler(BarcodeReader reader) {
            mReader = new WeakReference<BarcodeReader>(reader);
        }

        @Override
        public void handleMessage(Message msg) {
            BarcodeReader reader = mReader.get();

            if (reader != null) {
                int errorCode = msg.arg1;
                int captureModeInt = msg.arg2;
                BarcodeReaderCallback callback = reader.getCallback();

                // The message was tagged with a mode other than the current one, so it is only
                // logged.
                if (captureModeInt != reader.mCaptureMode.intValue) {
                    reader.log(Log.WARN, "Ignoring mismatched capture mode: %d != %d (what: %d)", captureModeInt, reader.mCaptureMode.intValue, msg.what);
                } else {
                    switch (msg.what) {
                        case MSG_READ_SUCCESS:
                            // In RealTime, only one success is reported until
                            // resumeRealTimeCapture or setCaptureMode clears the flag.
                            if (reader.mHasReadSuccessfully) {
                                reader.log(Log.DEBUG, "Ignoring new successes until reader is restarted.");
                            } else {
                                Bitmap bmp = msg.getData().getParcelable(DECODED_IMG);
                                Result result = (Result) msg.obj;
                                String text = result.getText();

                                // A rejected text recycles its bitmap and comes back as a
                                // validation error tagged with the same mode; the double-check
                                // buffer is left as it was.
                                if (reader.mValidador != null && !reader.mValidador.validar(text)) {
                                    bmp.recycle();

                                    reader.sendErrorMessage(ERROR_VALIDATION, 0, CaptureMode.parse(captureModeInt));
                                } else if (reader.performDoubleCheck(text)) {
                                    // After a confirmed read, RealTime stops frame delivery and
                                    // sets the success flag, while Picture restarts the preview,
                                    // which taking a picture stops, and keeps accepting later
                                    // pictures.
                                    reader.mHasReadSuccessfully = reader.mCaptureMode == CaptureMode.RealTime;
                                    reader.cleanDoubleCheck();
                                    if (reader.mCaptureMode == CaptureMode.RealTime) {
                                        reader.pauseRealTimeCapture();
                                    } else {
                                        reader.mCameraHolder.reconfigureFocusMode(reader.mCaptureMode);
                                        reader.mCameraHolder.startPreview(reader.mCaptureMode);
                                    }

                                    BarcodeReaderCallback.BarcodeResult barcodeResult = new BarcodeReaderCallback.BarcodeResult(result, bmp);

                                    if (null != callback) {
                                        callback.barcodeSuccess(barcodeResult);
                                    }
                                } else {
                                    // An unconfirmed first sighting only recycles its bitmap;
                                    // mIsBusy is cleared below so a later frame can confirm it.
                                    bmp.recycle();
                                }
                                reader.mIsBusy = false;
                            }
                            break;

                        case MSG_READ_ERROR:
                            // In Picture mode an error also restarts the preview so another
                            // picture can be taken.
                            if (reader.mCaptureMode == CaptureMode.Picture) {
                                reader.mCameraHolder.reconfigureFocusMode(reader.mCaptureMode);
                                reader.mCameraHolder.startPreview(reader.mCaptureMode);
                            }
                            reader.mIsBusy = false;

                            if (callback != null) {
                                callback.barcodeFailed(errorCode);
                            }
                            break;

                        case MSG_READ_CANCELED:
                            // Cancellations reach barcodeFailed in Picture mode, and in RealTime
                            // only for ERROR_MEMORY.
                            if (reader.mCaptureMode == CaptureMode.Picture || errorCode == ERROR_MEMORY) {
                                if (callback != null) {
                                    callback.barcodeFailed(errorCode);
                                }
                            } else {
                                // Could be confused that no error happened, but this only happens on the
                                // Real Time mode, which in turn, should not trigger a "failed" action
                                // because it is waiting for a successful read.
                            }
                            break;

                        case MSG_AUTOFOCUS:
                            reader.log(Log.DEBUG, "Periodic autofocus");
                            reader.autoFocusIfRealTime();
                            break;
                    }

                    // Just to be safe
                    msg.obj = null;
                    msg.setData(null);
                }
            }
        }
    }

    void log(int priority, String msg, Object... args) {
        // Only WARN and above are printed unless DEBUG is set; Locale.US makes numbers format the
        // same whatever the device locale.
        if (priority >= Log.WARN || DEBUG) {
            Log.println(priority, LOG_TAG, String.format(Locale.US, msg, args));
        }
    }

    public interface PictureRequestCallback {
        public void onBarcodePictureTaken();
        public void onBarcodeAutoFocus(boolean success);
    }
}
