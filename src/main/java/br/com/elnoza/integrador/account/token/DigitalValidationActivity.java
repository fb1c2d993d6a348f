/*
 * Scans a QR code with the camera and hands its text to DigitalValidationResultActivity. onCreate
 * binds the views and overlay, buildReader sets up a QR reader that feeds candidate points to the
 * overlay, and barcodeSuccess stores the result, starts the result screen and finishes. The
 * goToNext flag tells onDestroy whether the screen closed after a successful scan or without one.
 */
package br.com.elnoza.integrador.account.token;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.access.barcode.BarcodeActivity;
import br.com.elnoza.integrador.account.access.barcode.BarcodeFrameOverlay;
import br.com.elnoza.integrador.account.token.fragment.MySecurityKeyFragment;
import br.com.elnoza.integrador.account.token.fragment.TokenFragment;
import br.com.quatelio.android.barcode.BarcodeCropParams;
import br.com.quatelio.android.barcode.BarcodeReader;
import br.com.quatelio.android.barcode.BarcodeReaderCallback;
import br.com.quatelio.android.camera.view.SurfaceViewModo;
import br.com.quatelio.token.dispositivo.Autorizador;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Hashtable;

public class DigitalValidationActivity extends BarcodeActivity {

    private BarcodeFrameOverlay overlayView;
    private Autorizador autorizador;
    private RelativeLayout rlConfirmation;
    private ImageView ivCloseConfirmation;

    /**
     * Set only after a successful scan hands off to the result screen, so onDestroy then leaves
     * perfil and the shared dialog flag alone.
     */
    private boolean goToNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_digital_validation);
        overlayView = (BarcodeFrameOverlay) findViewById(R.id.autorizador_preview_overlay);
        rlConfirmation = (RelativeLayout) findViewById(R.id.rlConfirmation);
        ivCloseConfirmation = (ImageView) findViewById(R.id.ivCloseConfirmation);
        ivCloseConfirmation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rlConfirmation.setVisibility(View.GONE);
            }
        });

        overlayView.setLaserEnabled(false);

        autorizador = new Autorizador(perfil);
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
        // Raises the shared flag in MySecurityKeyFragment after the normal back handling runs.
        MySecurityKeyFragment.NOT_DISPLAY_DIALOG = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closing without a scan, by back or by the system destroying the screen, raises the
        // shared dialog flag and clears perfil; after a successful scan both are left as they are.
        if (!  this.goToNext) {
            MySecurityKeyFragment.NOT_DISPLAY_DIALOG = true;
            perfil = null;
        }
    }

    @Override
    protected BarcodeReader buildReader () {

        Hashtable<DecodeHintType,Object> hints = new Hashtable<DecodeHintType,Object>();
        // Decodes QR content as ISO-8859-1 and registers a callback so each candidate point found
        // during decoding reaches the overlay.
        hints.put (DecodeHintType.CHARACTER_SET, "ISO8859_1");
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new QRCodePointsCallback());

        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        // The crop parameters use the full display size in pixels, e.g. a 1080x1920 screen gives
        // Point(1080, 1920).
        BarcodeCropParams cropper = new BarcodeCropParams(1, new Point(width, height), 0, SurfaceViewModo.FIT_XY);

        BarcodeReader reader = null;
        try {
            reader = new BarcodeReader(this, this, new QRCodeReader(), hints, cropper);
            reader.setTempoReal(true);
            overlayView.setBarcodeReader(reader);


        } catch (Exception e) {

            // If the reader cannot be built, the user sees an error toast, the screen closes and
            // null is returned to the base class.
            Toast.makeText(this, R.string.erro_leitura_qrcode, Toast.LENGTH_SHORT).show();
            finish();

        }

        return reader;

    }

    @Override
    protected void readerInitialized(boolean success) {

    }

    @Override
    public void previewObtained(LuminanceSource source, BinaryBitmap bitmap, int width, int height) {

    }

    @Override
    public void barcodeSuccess(final BarcodeReaderCallback.BarcodeResult barcodeResult) {

        // A null result does nothing.
        if (barcodeResult != null) {
            // The full result goes through a static field, while only its text travels in the
            // "barcoderesult" extra, which the result screen parses.
            DigitalValidationResultActivity.barcodeResult = barcodeResult;

            Intent intent = new Intent(this, DigitalValidationResultActivity.class);
            intent.putExtra("barcoderesult", barcodeResult.getText().toString());
            startActivity(intent);

            // Set before finish() so the onDestroy that follows does not treat this as leaving
            // without a scan.
            goToNext = true;

            finish();
        }

    }

    @Override
    public void barcodeFailed(int reason) {
    }

    @Override
    public boolean deslogarAoDormir() {
        return false;
    }

    /**
     * Truncates the float coordinates to ints, e.g. (12.7, 3.2) becomes Point(12, 3), before
     * adding the point to the overlay.
     */
    class QRCodePointsCallback implements ResultPointCallback {
        public QRCodePointsCallback() {}

        public void foundPossibleResultPoint(ResultPoint point) {
            overlayView.addPossibleResultPoint(new Point((int) point.getX(), (int) point.getY()));
        }
    }

}
