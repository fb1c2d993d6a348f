/*
 * Android screen for editing one stored account. It loads the account by the id passed in the
 * intent, shows its agency, number and ownership, and lets the user change the name, pick, crop or
 * remove a profile picture, save through AccountDAO or delete the record. The picture path is kept
 * in static state on Account. It is seeded from the stored image on open, replaced by the camera,
 * gallery and crop results handled in onActivityResult, and copied into the account on save. After
 * each result and on resume, updatePicture redraws the image view from that shared path.
 */
package br.com.elnoza.integrador.account.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.obj.Account;
import br.com.elnoza.integrador.account.obj.dao.AccountDAO;
import br.com.elnoza.integrador.ui.BitmapHelper;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.utils.ActivityBase;
import br.com.elnoza.integrador.utils.DatabaseHelper;
import br.com.elnoza.integrador.utils.Strings;
import br.com.elnoza.integrador.utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class AccountEditActivity extends ActivityBase {

    /**
     * The Constant RESULT_CAMERA_CROP.
     */
    public static final int RESULT_CAMERA_CROP = 222;

    public static final String TAG = AccountEditActivity.class.getName();
    public static int REQUEST_CODE = 340;
    /**
     * Result code returned to the caller after a successful save or delete; leaving any other way
     * sets no result.
     */
    public static int RESULT_CODE = 341;
    private EditText etName;
    /**
     * Id read from the intent, or -1 when the extra is absent; delete uses it directly rather than
     * the loaded account.
     */
    private int accountId;
    /**
     * File that captured, picked and cropped images are written to; it is reloaded from the
     * application instance in onActivityResult.
     */
    private File mFile;
    private ImageView ivImage;
    private Account account;
    private DatabaseHelper dh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_edit);

        dh = new DatabaseHelper(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.title_edit_account);
        }

        // A click anywhere on the toolbar, not only its home arrow, hides the keyboard and goes
        // back.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideKeyboard(AccountEditActivity.this);
                onBackPressed();
            }
        });

        TextView tvAgency = (TextView) findViewById(R.id.tv_agency);
        TextView tvAccount = (TextView) findViewById(R.id.tv_account);
        TextView tvOwner = (TextView) findViewById(R.id.tv_owner);
        ivImage = (ImageView) findViewById(R.id.ivImage);
        etName = (EditText) findViewById(R.id.et_name);


        // The extra key is Account.class.toString(), so the caller must put the id under that
        // exact string.
        accountId = getIntent().getIntExtra(Account.class.toString(), -1);

        try {
            account = new AccountDAO(dh.getConnectionSource()).queryForId((long) accountId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed query or a missing row closes the screen before any listener is attached, so
        // the handlers below never see a null account.
        if (account == null) {
            finish();
            return;
        }

        // The shared picture path is seeded only when empty, so a path already held in the static
        // state is shown and saved instead of the stored image.
        if (Strings.isNullOrWhite(Account.getImageProfile())) {
            Account.setImageProfile(account.getImage());
        }

        updatePicture(false);

        tvAgency.setText(account.getAgency());
        // For example, account "1234" with digit "5" is shown as "1234-5".
        tvAccount.setText(account.getAccount() + "-" + account.getAccountDigit());
        // The ownership number is written directly before the owner label text, with nothing added
        // between them.
        tvOwner.setText(Integer.toString(account.getOwnership()) + getText(R.string.owner));
        etName.setText(account.getName());

        Button btRemove = (Button) findViewById(R.id.bt_remove);
        btRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideKeyboard(AccountEditActivity.this);

                CustomAlertDialog customAlertDialog = new CustomAlertDialog(AccountEditActivity.this);
                customAlertDialog.setMessage(R.string.confirm_delete);
                customAlertDialog.setNegativeButton(R.string.nao, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                customAlertDialog.setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // On a database error the dialog closes and the screen stays open with no
                        // message; only a successful delete returns RESULT_CODE and finishes.
                        try {
                            AccountDAO accountDAO = new AccountDAO(dh.getConnectionSource());
                            accountDAO.deleteById((long)accountId);
                        } catch (SQLException e) {
                            e.printStackTrace();
                            dialog.dismiss();
                            return;
                        }

                        dialog.dismiss();
                        setResult(RESULT_CODE);
                        finish();
                    }
                });
                customAlertDialog.show();
            }
        });

        RelativeLayout btSave = (RelativeLayout) findViewById(R.id.btn_save);
        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A name that is blank after trimming only marks the field with an error; the
                // untrimmed text is what gets saved.
                if (etName.getText().toString().trim().length() == 0) {
                    etName.setError(getString(R.string.account_error_name));
                } else {

                    account.setName(etName.getText().toString());
                    // Copies the shared path into the account, which after a removal was cleared
                    // by Account.clearImageProfile.
                    account.setImage(Account.getImageProfile());

                    try {
                        AccountDAO accountDAO = new AccountDAO(dh.getConnectionSource());
                        // If the update fails the method returns early, leaving the screen open
                        // without setting a result.
                        accountDAO.update(account);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        return;
                    }

                    setResult(RESULT_CODE);
                    finish();
                    Util.hideKeyboard(AccountEditActivity.this);
                }
            }
        });

        ivImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(AccountEditActivity.this);
                customAlertDialog.setTitle(R.string.account_photo_choose_title);
                // The item list depends on whether a picture path is set; index 2 clears the
                // picture, so it only matters when the list offers it.
                customAlertDialog.setItems(Strings.isNullOrWhite(Account.getImageProfile()) ? R.array.account_photo_choose_without_image : R.array.account_photo_choose,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Util.hideKeyboard(AccountEditActivity.this);

                                switch (which) {
                                    case 0:
                                        // Both the base-class permission check and the platform
                                        // check must pass before the camera opens; otherwise
                                        // messagePermission is shown and the dialog stays open.
                                        if (hasPermission(Manifest.permission.CAMERA)) {
                                            if (ActivityCompat.checkSelfPermission(AccountEditActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                                                abreCamera();
                                                dialog.dismiss();
                                            }
                                        } else {
                                            messagePermission(AccountEditActivity.this, Manifest.permission.CAMERA, getString(R.string.camera_titulo), getString(R.string.camera_mensagem));
                                        }
                                        break;
                                    case 1:
                                        if (hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                            if (ActivityCompat.checkSelfPermission(AccountEditActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                                // A fresh target file is created before the gallery
                                                // is opened with request code 8883.
                                                mFile = createFileImage();
                                                startActivityForResult(getGalleryIntent(mFile), 8883);

                                                dialog.dismiss();
                                            }
                                        } else {
                                            messagePermission(AccountEditActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.memoria_titulo), getString(R.string.memoria_mensagem));
                                        }
                                        break;
                                    case 2:
                                        updatePicture(true);
                                        dialog.dismiss();
                                        break;
                                    default:
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        }
                );
                customAlertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                customAlertDialog.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws from the shared path, which may have changed while another screen was in front.
        updatePicture(false);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap mBitmap;
        super.onActivityResult(requestCode, resultCode, data);
        // mFile is replaced by the file held on the application instance, so results are written
        // to that file rather than to the value set before launching.
        mFile = IntegradorApplication.getInstance().getmFile();

        // Camera result: only on RESULT_OK is the captured file read back, resized and sent on to
        // compress and crop.
        if (8881 == requestCode && resultCode == RESULT_OK) {
            try {
                mBitmap = BitmapHelper.getResizedBitmap(this, mFile.getAbsolutePath());
                compressSetProfileCrop(mBitmap);
            } catch (Exception e1) {
                Log.e("", String.valueOf(e1.getMessage()), e1);
            }
        } else if (8882 == requestCode) {
            if (data != null && data.getExtras() != null) {
                mBitmap = data.getExtras().getParcelable("data");
                compressSetProfileCrop(mBitmap);
            }
        } else if (8883 == requestCode) {
            try {
                if (data != null && data.getData() != null) {
                    final Uri selectedImage = data.getData();
                    // Images from the Google Photos provider have no local file path and are read as a stream
                    if (selectedImage.getAuthority() != null && selectedImage.getAuthority().startsWith("com.google.android.apps.photos.contentprovider")) {
                        // The stream is decoded on a background thread behind a progress dialog;
                        // the dialog is hidden on an IOException and again in onPostExecute.
                        showProgressDialog(false);
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                try {
                                    InputStream is = getContentResolver().openInputStream(selectedImage);
                                    if (is != null) {
                                        try {
                                            Bitmap mBitmap = BitmapFactory.decodeStream(is);
                                            // Compresses into mFile, records the path and starts
                                            // the crop, all from the background thread.
                                            compressSetProfileCrop(mBitmap);
                                        } finally {
                                            is.close();
                                        }
                                    }
                                } catch (IOException e) {
                                    Log.e(TAG, e.getMessage());
                                    hideProgressDialog();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                hideProgressDialog();
                            }
                        }.execute();
                    } else {
                        // Other gallery URIs are resolved to a file path by asking the content
                        // resolver for the media DATA column of the first row.
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};

                        Cursor cursor = getContentResolver().query(selectedImage,
                                filePathColumn, null, null, null);
                        String filePath;
                        try {
                            cursor.moveToFirst();

                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            filePath = cursor.getString(columnIndex);
                        } finally {
                            cursor.close();
                        }

                        // The image is then loaded from that path and resized before it is
                        // compressed and cropped.
                        mBitmap = BitmapHelper.getResizedBitmap(this, filePath);
                        compressSetProfileCrop(mBitmap);
                    }
                }
            } catch (Exception e1) {
                // Any failure here, including a null cursor or a missing column, is only logged,
                // and the picture falls back to whatever the shared path already holds.
                Log.e(TAG, String.valueOf(e1.getMessage()), e1);
            }

        } else if (RESULT_CAMERA_CROP == requestCode) {

            // The cropped bitmap overwrites mFile; its path is already in the shared state, so the
            // redraw below shows the cropped version.
            if (data != null) {
                if (data.getExtras() != null) {
                    mBitmap = data.getExtras().getParcelable("data");

                    BitmapHelper.compress(mFile, mBitmap);
                }
            }
        }

        Util.hideKeyboard(this);

        // For the asynchronous case this runs before decoding finishes, so the new picture appears
        // only after the crop result returns.
        updatePicture(false);
    }

    /**
     * Starts the crop for the given file; its result arrives in onActivityResult under
     * RESULT_CAMERA_CROP.
     */
    private void cropCaptureImage(Uri mUri) {
        startActivityForResult(getCropCaptureIntent(mUri), RESULT_CAMERA_CROP);
    }

    /**
     * Order matters: the bitmap is written to mFile first, the shared path is then set to that
     * file's path (File.toString), and only then is the crop launched on the written file.
     */
    private void compressSetProfileCrop(Bitmap mBitmap) {
        BitmapHelper.compress(mFile, mBitmap);
        Account.setImageProfile(String.valueOf(mFile));
        cropCaptureImage(Uri.fromFile(mFile));
    }

    /**
     * With delete true, or with no path set, the shared path is cleared and the default avatar
     * shown. Otherwise the file is decoded, and the avatar is used when decoding gives null.
     */
    private void updatePicture(boolean delete) {

        Bitmap bitmap;
        if (!delete && !Strings.isNullOrWhite(Account.getImageProfile())) {
            bitmap = BitmapHelper.getResizedBitmap(this, Account.getImageProfile());

            if (bitmap != null) {
                ivImage.setImageBitmap(bitmap);
            } else {
                ivImage.setImageResource(R.mipmap.ic_avatar);
            }
        } else {
            Account.clearImageProfile();
            ivImage.setImageResource(R.mipmap.ic_avatar);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean valor = false;
        Util.hideKeyboard(this);

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button finishes without setResult, so the caller receives the default
                // canceled result.
                finish();
                valor = true;
                break;
            default:
                valor = super.onOptionsItemSelected(item);
                break;
        }
        return valor;
    }

    private void abreCamera() {
        // Capture needs both camera and storage write permission; when either is missing, both are
        // requested together with request code 99 and no capture starts.
        if (hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mFile = createFileImage();
            // The new target file is passed to getImageCaptureIntent, and the result comes back as
            // request code 8881.
            startActivityForResult(getImageCaptureIntent(mFile), 8881);
        } else {
            ActivityCompat.requestPermissions(AccountEditActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
        }
    }
}
