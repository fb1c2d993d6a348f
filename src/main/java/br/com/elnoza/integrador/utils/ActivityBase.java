/*
 * Base activity that adds three shared services on top of AppCompatActivity: toolbar titles drawn
 * in a custom asset font and then spoken aloud, a single reusable progress dialog, and
 * runtime-permission and image-intent helpers for its subclasses. Every title change, whether from
 * setSupportActionBar or either setTitle overload, goes through setTitleInToolbar and then
 * readTitle. The progress dialog is held in one field, so this activity tracks at most one dialog
 * at a time. Image flows start with createFileImage, whose File is then handed to
 * getImageCaptureIntent or getGalleryIntent.
 */
package br.com.elnoza.integrador.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.ui.BitmapHelper;
import br.com.elnoza.integrador.ui.CustomProgressDialog;
import br.com.elnoza.integrador.ui.CustomTypefaceSpan;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ActivityBase extends AppCompatActivity {

    /**
     * Last dialog opened through showProgressDialog. It stays non-null after hideProgressDialog,
     * so only the cancelable variants look at isShowing to decide whether to replace it.
     */
    private CustomProgressDialog _customProgressDialog;

    /**
     * Setando a barra customizvel
     **/
    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        // Runs after super so getSupportActionBar() already returns the new toolbar. Called before
        // super, setTitle would find no action bar and do nothing.
        setTitle(R.string.app_title);
    }

    @Override
    public void setTitle(int id) {
        // This does not call super, so the framework title is left alone. With no support action
        // bar, both setTitle overloads silently ignore the title.
        if (getSupportActionBar() != null) {
            setTitleInToolbar(getSupportActionBar(), getResources().getString(id));
        }
    }

    public void setTitle(String title) {
        if (getSupportActionBar() != null) {
            setTitleInToolbar(getSupportActionBar(), title);
        }
    }

    private void setTitleInToolbar(ActionBar ab, String title) {
        // The span path runs only on KITKAT and above, and older versions get the plain string in
        // the default font. The typeface is loaded on every call from assets/fonts/ plus the file
        // name held in the newjunemedium string resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Typeface titleTypeface = Typeface.createFromAsset(getAssets(), "fonts/" + getString(R.string.newjunemedium));
            SpannableString s = new SpannableString(title);
            // The span runs from 0 to s.length(), so the whole title takes the custom font.
            s.setSpan(new CustomTypefaceSpan("", titleTypeface), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ab.setTitle(s);
        } else {
            ab.setTitle(title);
        }
        // acessibilidade
        readTitle();
    }

    // LIDAR COM TTS PARA CEGOS
    private void readTitle() {
        // Reads the title back from the action bar rather than taking the argument, so it speaks
        // whatever ended up set. A null title is skipped.
        if (getSupportActionBar() != null) {
            CharSequence cs = getSupportActionBar().getTitle();
            if (cs != null) {
                Util.speak(cs.toString());
            }
        }
    }

    public void showProgressDialog() {
        showProgressDialog(R.string.progressdialog_default_message);
    }

    public void showProgressDialog(int messageId) {
        showProgressDialog(getString(messageId));
    }

    public void showProgressDialog(String message) {
        // Dismisses any current dialog first, so this variant always replaces it with one that
        // shows the new message.
        hideProgressDialog();
        _customProgressDialog = CustomProgressDialog.show(ActivityBase.this, message);
    }

    public void showProgressDialog(boolean cancelable) {
        showProgressDialog(R.string.progressdialog_default_message, cancelable);
    }

    public void showProgressDialog(int messageId, boolean cancelable) {
        showProgressDialog(getString(messageId), cancelable);
    }

    public void showProgressDialog(String message, boolean cancelable) {
        // Unlike the non-cancelable variants, this keeps a dialog that is already showing, along
        // with its old message and cancel setting. A new dialog is created only when none exists
        // or the last one is no longer showing.
        if (_customProgressDialog == null || !_customProgressDialog.isShowing()) {
            _customProgressDialog = CustomProgressDialog.show(ActivityBase.this, message, cancelable);
        }
    }

    public void hideProgressDialog() {
        // Dismisses but keeps the reference. With no dialog ever shown, this does nothing.
        if (_customProgressDialog != null) {
            _customProgressDialog.dismiss();
        }
    }

    /**
     * Request code that verifyPermitions passes to requestPermissions, so the permission callback
     * can be matched to that request.
     */
    public final static int PERMISSIONS_REQUEST_RETURN = 99;

    /**
     * Veririficar todas as permisses necessrias da activity
     */
    public boolean verifyPermitions() {
        // Fluxo das permisses do aplicativo
        boolean result = true;
        // Collects only the six permissions not yet granted. hasPermission returns true below API
        // 23, so on those versions the list stays empty and the method returns true without
        // asking.
        List<String> permission = new ArrayList<String>();

        if (!hasPermission(Manifest.permission.CAMERA)) {
            permission.add(Manifest.permission.CAMERA);
        }

        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            permission.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            permission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            permission.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            permission.add(Manifest.permission.RECORD_AUDIO);
        }

        // All missing permissions go out in one request. A false return means the user was asked
        // and the answer is still pending: the outcome arrives later in onRequestPermissionsResult
        // with code 99, not in this return value.
        if (permission.size() > 0) {
            ActivityCompat.requestPermissions(this, permission.toArray(new String[permission.size()]), PERMISSIONS_REQUEST_RETURN);
            result = false;
        }

        return result;
    }

    /**
     * Verificar se Determinada permisso foi aquecida pelo usurio
     */
    public boolean hasPermission(String perm) {
        // Essa checagem apenas ser executada para API 23 ou superior.

        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED);

    }

    @Override
    public void onBackPressed() {
        // Logs only after super has handled the back press, which may already have finished the
        // activity.
        super.onBackPressed();
        Log.d("ActivityBase", ":::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::"
                + " ACTIVITY BASE onBackPressed "
                + " :::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::");
    }

    // This method is called when the user accepts or denies your permissions request.
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only forwards to super; nothing here reads grantResults.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Verificar se alguma permisso foi negada aps o usurio concordar com ela em uma anterior
     */
    public void messagePermission(Activity activity, String permition, final String title, final String message) {
        // shouldShowRequestPermissionRationale is true after the user has denied the permission
        // without choosing never to be asked again. Only in that case does the custom dialog
        // appear.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permition)) {
            Util.showDialogCustom(activity, title, message);
        }
    }

    /***
     * Responsvel por retornar a intent para tirar uma foto
     */
    protected Intent getImageCaptureIntent(File mFile) {
        Intent mIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        mIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFile));
        return mIntent;
    }

    /***
     * Responsvel por retornar a intent para buscar uma imagem na galeria
     */
    protected Intent getGalleryIntent(File mFile) {
        // Picks from MediaStore's shared-storage images. outputX and outputY ask for 320 by
        // 480.
        Intent intentGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intentGallery.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFile));
        intentGallery.putExtra("outputX", 320);
        intentGallery.putExtra("outputY", 480);
        return intentGallery;
    }

    /****
     * Responsvel por retornar a intent para cortar a imagem
     */
    protected Intent getCropCaptureIntent(Uri mUri) {
        // Crop request with a 1:1 aspect and 256 by 256 output. return-data true asks for the
        // cropped bitmap back in the result extras instead of in a file.
        Intent mIntentCrop = new Intent("com.android.camera.action.CROP");
        mIntentCrop.setDataAndType(mUri, "image/*");
        mIntentCrop.putExtra("crop", "true");
        mIntentCrop.putExtra("aspectX", 1);
        mIntentCrop.putExtra("aspectY", 1);
        mIntentCrop.putExtra("outputX", 256);
        mIntentCrop.putExtra("outputY", 256);
        mIntentCrop.putExtra("return-data", true);
        return mIntentCrop;
    }

    /***
     * Responsvel por retornar a instancia da imagem
     */
    protected File createFileImage() {
        // Named IMG_ plus the current time in milliseconds as lower-case hex, e.g. 4096 gives
        // IMG_1000.png. Two calls in the same millisecond produce the same name in Device's files
        // directory.
        File mFile = new File(Device.getInstance(getBaseContext()).getFilesDir(), "IMG_" + Long.toHexString(System.currentTimeMillis()) + ".png");
        BitmapHelper.hideAlbumBradesco(this);
        // Besides being returned, the File is stored on the IntegradorApplication instance.
        IntegradorApplication.getInstance().setmFile(mFile);
        return mFile;
    }

}
