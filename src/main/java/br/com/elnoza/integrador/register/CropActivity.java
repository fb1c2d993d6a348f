/*
 * Camera screen that photographs a document, lets the user crop it, and returns the saved image
 * paths to the caller. The intent action carries a numeric request code; for
 * ListDocumentsFragment.RG the user is asked after the front crop whether the document has a back,
 * and state moves from 0 to 1 so the next crop fills back instead of front. SurfaceHolder
 * callbacks create and start the CameraEngine, onResume restarts it only while the surface exists,
 * and onPause and onDestroy stop it. A shot is decoded at reduced size into the cropper; Next
 * stores the crop, and returnCrop writes each captured side as a PNG and finishes with RESULT_OK.
 * If PHOTODOCUMENT names a readable image, it is shown first in a plain preview, and tapping the
 * footer goes back to the camera.
 */
package br.com.elnoza.integrador.register;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.register.camera.CameraEngine;
import br.com.elnoza.integrador.utils.ActivityBase;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.Device;

import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropActivity extends ActivityBase implements SurfaceHolder.Callback, View.OnClickListener, Camera.PictureCallback {

    /**
     * Request code parsed from the intent action in onCreate; being static, it is overwritten by
     * each new instance.
     */
    public static int RETURN_CODE;
    public static String TAG = CropActivity.class.getName();

    /**
     * Extra keys read from the launching intent: the path of an existing photo and the screen
     * title.
     */
    public static String PHOTODOCUMENT = "PHOTODOCUMENT";
    public static String TITLEDOCUMENT = "TITLEDOCUMENT";
    /**
     * Result extra keys holding the absolute paths of the saved front and back images.
     */
    public static String FRONT = "FRONT";
    public static String BACK = "BACK";

    SurfaceView cameraFrame;
    TextView cropTitle, cropFooter;
    CropImageView photoPreview;
    ImageView photoPreviewEdit;
    RelativeLayout btnNext;
    ImageButton btnPhoto;
    LinearLayout btnRemove, llCropFooter;

    SurfaceHolder surfaceHolder;
    CameraEngine cameraEngine;

    /**
     * surfaceON tracks whether the preview surface exists; exitCrop is set once the result is
     * being returned so a surface created during finishing does not open the camera again.
     */
    boolean surfaceON = false, exitCrop = false;
    /**
     * 0 while the front is captured, 1 after the user confirms a back side; getCropImage uses it
     * to pick the target bitmap.
     */
    Integer state = 0;
    Bitmap front, back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_register_crop);

        Analytics.trackScreen("Atualizacao_Cadastral", "Fotografando_seu_Documento");

        // Integer.parseInt throws NumberFormatException if the action is missing or not a number,
        // so every caller must set a numeric action.
        RETURN_CODE = Integer.parseInt(getIntent().getAction());

        llCropFooter = (LinearLayout) findViewById(R.id.llCropFooter);
        cropTitle = (TextView) findViewById(R.id.crop_title);
        cropFooter = (TextView) findViewById(R.id.crop_footer);

        cameraFrame = (SurfaceView) findViewById(R.id.camera_frame);
        surfaceHolder = cameraFrame.getHolder();
        surfaceHolder.addCallback(this);
        // Push buffers is the type a camera preview needs on old Android versions; newer ones
        // ignore it.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        btnPhoto = (ImageButton) findViewById(R.id.btn_photo);
        btnPhoto.setOnClickListener(this);
        btnRemove = (LinearLayout) findViewById(R.id.btn_remove);
        btnRemove.setOnClickListener(this);
        btnNext = (RelativeLayout) findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);
        // Next stays hidden until a picture has been taken.
        btnNext.setVisibility(View.GONE);

        photoPreview = (CropImageView) findViewById(R.id.photo_preview);
        photoPreviewEdit = (ImageView) findViewById(R.id.photo_preview_edit);
        photoPreviewEdit.setVisibility(View.GONE);

        // When an existing photo loads, the camera frame is hidden, so no preview surface is
        // created and the camera does not start until returnCameraState shows the frame again.
        getBitmapModify();
        setCropTitle();

        Log.d(TAG, "onCreate");
    }

    public void setCropTitle() {
        cropTitle.setText(getIntent().getStringExtra(TITLEDOCUMENT));
    }

    public void getBitmapModify() {

        // Extras are non-null whenever any extra is set, such as the title, so the decode result
        // is the real test; a missing or unreadable file gives null and the camera view stays.
        if(getIntent().getExtras()!=null) {

            String photoPath = getIntent().getStringExtra(PHOTODOCUMENT);
            Bitmap bitmap = BitmapFactory.decodeFile(photoPath);

            if (bitmap != null) {
                photoPreviewEdit.setImageBitmap(bitmap);
                llCropFooter.setBackgroundColor(getResources().getColor(R.color.red_brad));
                cropFooter.setText(getString(R.string.register_crop_message_02));
                // The footer becomes the way back to the camera; onClick matches it by the
                // llCropFooter id.
                llCropFooter.setOnClickListener(this);
                cameraFrame.setVisibility(View.GONE);
                btnPhoto.setVisibility(View.GONE);
                photoPreviewEdit.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only restarts an engine that already exists; the first start happens in surfaceCreated.
        startCapture();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // The engine is null if no surface was ever created, e.g. while an existing photo is
        // shown.
        if (cameraEngine != null && cameraEngine.isOn()) {
            cameraEngine.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        if (cameraEngine != null && cameraEngine.isOn()) {
            cameraEngine.stop();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated: "+exitCrop);
        if (!exitCrop) {
            // Any running engine is stopped before a new one is bound to the new holder, so only
            // one is open at a time.
            if (cameraEngine != null && cameraEngine.isOn()) {
                cameraEngine.stop();
            }
            cameraEngine = CameraEngine.New(holder);
            cameraEngine.start();
            surfaceON = true;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("", "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("", "surfaceDestroyed");
        // Only the flag is cleared, which keeps startCapture from starting the engine without a
        // surface.
        surfaceON = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_photo:
                cropFooter.setText(getString(R.string.register_crop_message_01));
                // Passes this activity as the Camera.PictureCallback, so the image bytes arrive in
                // onPictureTaken.
                cameraEngine.takeShot(this);
                break;
            case R.id.llCropFooter:
                returnCameraState();
                break;
            case R.id.btn_next:
                // The crop is stored before validateCrop decides whether to ask for a back side or
                // return.
                getCropImage();
                validateCrop();
                break;
            case R.id.btn_remove:
                Analytics.trackEvent("Atualizacao_Cadastral", "Captura_de_Documento_Cancelar");
                validateRemove();
                break;
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        BitmapFactory.Options scalingOptions = new BitmapFactory.Options();
        // BitmapFactory rounds the sample size down to a power of two, so 5 acts as 4: a 4000x3000
        // capture decodes to about 1000x750.
        scalingOptions.inSampleSize = 5;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, scalingOptions);
        cameraFrame.setVisibility(View.GONE);
        btnPhoto.setVisibility(View.GONE);
        photoPreview.setVisibility(View.VISIBLE);
        photoPreview.setImageBitmap(bitmap);
        btnNext.setVisibility(View.VISIBLE);

        // The camera is stopped while the still picture is being cropped; returnCameraState
        // restarts it through startCapture.
        if (cameraEngine != null && cameraEngine.isOn()) {
            cameraEngine.stop();
        }
    }

    public void startCapture() {
        // Starts only an existing, stopped engine, and only while its surface exists.
        if (cameraEngine != null && !cameraEngine.isOn() && surfaceON) {
            cameraEngine.start();
            Analytics.trackEvent("Atualizacao_Cadastral", "Captura_de_Documento");
        }
    }

    public void getCropImage() {

        // Cropping again for the same side replaces the earlier bitmap.
        switch (state) {
            case 0:
                front = photoPreview.getCroppedImage();
                break;
            case 1:
                back = photoPreview.getCroppedImage();
                break;
        }
    }

    public void validateRemove() {
        // Resetting the view when a preview is visible does not stop the cancel: the activity
        // still finishes with RESULT_CANCELED.
        if (photoPreview.getVisibility() == View.VISIBLE || photoPreviewEdit.getVisibility() == View.VISIBLE) {
            returnCameraState();
        }

        setResult(RESULT_CANCELED, null);
        finish();
    }

    /**
     * Only an RG capture still on its front side asks about a back; any other code, or an RG
     * capture already at state 1, returns straight away.
     */
    public void validateCrop() {
        // Document captures (request code RG) may also have a back side
        if (RETURN_CODE == ListDocumentsFragment.RG && state == 0) {
            showVersoDialog();
        } else {
            returnCrop();
        }
    }

    public void returnCameraState() {
        // Back to the live camera with a dark translucent footer and the first message; state is
        // kept, so the next crop goes to the side already chosen.
        photoPreview.setVisibility(View.GONE);
        cameraFrame.setVisibility(View.VISIBLE);
        btnPhoto.setVisibility(View.VISIBLE);
        btnNext.setVisibility(View.GONE);
        photoPreviewEdit.setVisibility(View.GONE);
        llCropFooter.setBackgroundColor(Color.parseColor("#A0000000"));
        cropFooter.setText(getString(R.string.register_crop_message_00));
        startCapture();
    }

    public void showVersoDialog() {

        DialogConfirmRegister dialog = new DialogConfirmRegister();
        // The empty title makes the dialog hide its title; "Sim" moves to the back side and
        // reopens the camera, "Não" returns with the front only.
        dialog.setViewLabel("", "Seu documento tem verso?", "Sim", "Não", new DialogConfirmRegister.DialogConfirmRegisterListerner() {
            @Override
            public void confirm() {
                Analytics.trackEvent("Atualizacao_Cadastral", "Captura_de_Documento_Pop_Seu_Documento_Tem_Verso_Sim");
                state = 1;
                returnCameraState();
            }

            @Override
            public void cancel() {
                Analytics.trackEvent("Atualizacao_Cadastral", "Captura_de_Documento_Pop_Seu_Documento_Tem_Verso_Nao");
                returnCrop();
            }
        });
        dialog.show(getSupportFragmentManager(), "");
    }

    public void returnCrop() {
    	Log.d(TAG, "returnCrop");
        Analytics.trackEvent("Atualizacao_Cadastral", "Captura_de_Documento_Salvar");
        // Set before finishing so a surface created meanwhile does not start the camera.
        exitCrop = true;
        Intent i = new Intent();
        // Each side is added only if it was cropped; a failed save stores a null path under the
        // key.
        if (front != null) {
            i.putExtra(FRONT, saveImage(front));
        }

        if (back != null) {
            i.putExtra(BACK, saveImage(back));
        }
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Writes the bitmap to a time-stamped PNG in the device files directory and returns its
     * absolute path, or null when compressing or closing the stream fails.
     */
    public String saveImage(Bitmap bitmap) {

        FileOutputStream mFileOutputStream = null;
        File mFile = null;
        boolean saved = false;
        try {

            mFile = new File(Device.getInstance(getBaseContext()).getFilesDir(), "IMG_" + Long.toHexString(System.currentTimeMillis()) + ".png");
            mFileOutputStream = new FileOutputStream(mFile);
            // PNG is lossless, so the quality value 50 is ignored by the compressor.
            saved = bitmap.compress(Bitmap.CompressFormat.PNG, 50, mFileOutputStream);
        } catch (Exception e) {
            Log.e("FOTO", "saveImage", e);
            e.printStackTrace();
        } finally {
            try {
                if (mFileOutputStream != null) {
                    mFileOutputStream.close();
                }
            } catch (IOException e) {
                // A close failure also counts as not saved, so the caller never gets the path of a
                // file that may be incomplete.
                saved = false;
                Log.e("FOTO", "saveImage", e);
                e.printStackTrace();
            }
        }

        return saved ? mFile.getAbsolutePath() : null;
    }
}
