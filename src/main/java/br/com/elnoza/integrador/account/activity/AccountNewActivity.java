/*
 * Screen for registering a bank account: agency, account number with check digit, name, ownership
 * slot and an optional profile photo, saved through AccountDAO after a duplicate check. onCreate
 * wires the form, then the save button calls isFormValidate, then saveAccount, which uses
 * hasAccount before inserting. The photo is chosen from the camera or the gallery.
 * onActivityResult writes the picked bitmap to mFile, records its path in Account's static image
 * profile, starts a crop, writes the cropped bitmap back to the same file and redraws through
 * updatePicture. When started by a plain-text share asking for the accounts, the activity returns
 * them as JSON.
 */
package br.com.elnoza.integrador.account.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import br.com.elnoza.integrador.IntegradorApplication;
import br.com.elnoza.integrador.R;
import br.com.elnoza.integrador.account.obj.Account;
import br.com.elnoza.integrador.account.obj.dao.AccountDAO;
import br.com.elnoza.integrador.ui.BitmapHelper;
import br.com.elnoza.integrador.ui.CustomAlertDialog;
import br.com.elnoza.integrador.utils.ActivityBase;
import br.com.elnoza.integrador.utils.Analytics;
import br.com.elnoza.integrador.utils.DatabaseHelper;
import br.com.elnoza.integrador.utils.Strings;
import br.com.elnoza.integrador.utils.Util;
import br.com.elnoza.integrador.walkthrough.WalkthroughActivity;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

public class AccountNewActivity extends ActivityBase {

	public static final String TAG = AccountNewActivity.class.getName();
	public static final int REQUEST_ACCOUNT = 23;
	public static final int REQUEST_CODE = 342;
	public static final int RESULT_CODE = 343;
	public static final int RESULT_CODE_UPDATE_REGISTER = 344;
	/**
	 * Used as the request code of the crop step; onActivityResult matches it to write the cropped
	 * bitmap back into mFile.
	 */
	public static final int RESULT_CAMERA_CROP = 0xDE;

	private EditText etAccountNewAgency;
	private EditText etAccountNewNumber;
	private EditText etAccountNewName;
	private Button buttonFirstOwner;
	private Button buttonSecondOwner;
	private Button buttonThirdOwner;
	private ImageView ivImage;
	/**
	 * Target file of the current photo operation; compressSetProfileCrop and the crop result both
	 * write into it.
	 */
	private File mFile;

	/**
	 * The ownership button currently chosen; its view tag is parsed as an integer both for
	 * highlighting and for the saved ownership value.
	 */
	private View viewSelected;

	private DatabaseHelper dh;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The walkthrough is started on top of this screen unless the display is low density or
		// the walkthrough has already been accessed.
		if(Util.getDisplayDensity(getApplicationContext()) != DisplayMetrics.DENSITY_LOW){
			if(!WalkthroughActivity.haveAccessedTrans(this)){
				Intent intent = new Intent(this, WalkthroughActivity.class);
				intent.putExtra(WalkthroughActivity.FL_TRANSACIONAL, true);
				this.startActivity(intent);
			}
		}

		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		// Shared text query: answer with the registered accounts and close
		if(Intent.ACTION_SEND.equals(action) && type != null){
	        if("text/plain".equals(type) && intent.getExtras() != null) {
	            String sharedText = intent.getExtras().getString(Intent.EXTRA_TEXT);
	            // Only this exact phrase, ignoring case, triggers the reply; any other shared text
	            // falls through to the normal form.
	            if (sharedText != null && !sharedText.isEmpty() && "Which are my accounts?".equalsIgnoreCase(sharedText)){
	            	intent.putExtra("result", handleSendText(intent));
	            	setResult(RESULT_OK, intent);
	    			finish();
	            }
	        }
	    }

		setContentView(R.layout.activity_account_new);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(R.string.title_access_account);
		}
		toolbar.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				Util.hideKeyboard(AccountNewActivity.this);
				onBackPressed();
			}
		});

		this.dh = new DatabaseHelper(this);

		this.ivImage = (ImageView)findViewById(R.id.ivImage);
		this.etAccountNewName = (EditText) findViewById(R.id.account_new_name);
		this.etAccountNewAgency = (EditText) findViewById(R.id.account_new_agency);
		this.buttonFirstOwner = (Button) findViewById(R.id.account_new_btn_owner1);
		this.buttonSecondOwner = (Button) findViewById(R.id.account_new_btn_owner2);
		this.buttonThirdOwner  = (Button) findViewById(R.id.account_new_btn_owner3);

		etAccountNewAgency.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// After four characters in the agency field, focus jumps to the account number
				// field.
				if( etAccountNewAgency.length() == 4 ) {
					etAccountNewNumber.requestFocus();
				}

			}
		});

		etAccountNewNumber = (EditText) findViewById(R.id.account_new_number);
		// Formats the account number as digits with a dash before the last digit
		etAccountNewNumber.addTextChangedListener(new TextWatcher() {

			// isUpdating marks that the next onTextChanged call comes from this watcher's own
			// setText.
			protected String mOldString = "";
			protected boolean isUpdating;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// The mask is rebuilt from the digits alone, so dashes typed or left over from an
				// earlier pass are dropped first.
				String str = s.toString().replaceAll("[^\\d]", "");
				StringBuilder mask = new StringBuilder();

				if (!this.isUpdating) {

					StringBuilder stringMask = new StringBuilder("#");

					// One '#' per digit, then a dash before the last one: "12345" gives "####-#"
					// and the loop below fills it as "1234-5". A single digit stays "1" with no
					// dash.
					if (str.length() > 1) {
						for (int x = 0; x < str.length()-1; x++) {
							stringMask.append("#");
				        }
						stringMask.insert(stringMask.length() - 1, "-");
					}

					int i = 0;
					// Dash characters are copied as-is; each '#' takes the next digit, and a
					// missing digit ends the loop.
					for (char m : stringMask.toString().toCharArray()) {
						if (m != '#') {
							try {
								mask.append(m);
							} catch (Exception e) {
								break;
							}
							continue;
						}
						try {
							mask.append(str.charAt(i));
						} catch (Exception e) {
							break;
						}
						i++;
					}
					// Set before setText, because setText fires onTextChanged again; that nested
					// call sees the flag, stores the digits and clears it instead of masking
					// again, which stops endless recursion.
					this.isUpdating = true;
					etAccountNewNumber.setText(mask.toString());
					etAccountNewNumber.setSelection(mask.length());
					return;
				}
				this.mOldString = str;
				this.isUpdating = false;
			}

			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		});

		// The first owner button starts selected, so saveAccount always has a tagged view to read
		// ownership from.
		this.viewSelected = buttonFirstOwner;
		this.viewSelected.setSelected(true);
		this.buttonFirstOwner.setOnClickListener(onClickListener);
		this.buttonSecondOwner.setOnClickListener(onClickListener);
		this.buttonThirdOwner.setOnClickListener(onClickListener);

		RelativeLayout btnSave = (RelativeLayout) findViewById(R.id.btn_save);
		// The keyboard is hidden first; the account is saved only if every field passes
		// validation.
		btnSave.setOnClickListener(v -> {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			if (isFormValidate()) saveAccount();
		});


		ivImage.setOnClickListener(v -> {
			CustomAlertDialog customAlertDialog = new CustomAlertDialog(AccountNewActivity.this);
			customAlertDialog.setTitle(R.string.account_photo_choose_title);
			// The list without the remove option is shown when no profile image path is set. Item
			// 2 is the remove choice and exists only in the other list.
			customAlertDialog.setItems(Strings.isNullOrWhite(Account.getImageProfile()) ? R.array.account_photo_choose_without_image : R.array.account_photo_choose, (dialog, which) -> {
				switch (which) {
					case 0: {
						// Camera choice: when the permission check passes, abreCamera runs and the
						// dialog closes; otherwise the base class's permission message is shown
						// with the camera texts.
						if (hasPermission(Manifest.permission.CAMERA)) {
							if (ActivityCompat.checkSelfPermission(AccountNewActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
								abreCamera();
								dialog.dismiss();
							}
						} else {
							messagePermission(AccountNewActivity.this, Manifest.permission.CAMERA, getString(R.string.camera_titulo), getString(R.string.camera_mensagem));
						}

						break;
					}
					case 1: {

						// Gallery choice: a fresh target file is created before the picker starts,
						// and the result comes back as request 8883.
						if (hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
							if (ActivityCompat.checkSelfPermission(AccountNewActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
								mFile = createFileImage();
								startActivityForResult(getGalleryIntent(mFile), 8883);
								dialog.dismiss();
							}
						} else {
							messagePermission(AccountNewActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.memoria_titulo), getString(R.string.memoria_mensagem));
						}
						break;
					}
					case 2: {
						updatePicture(true);
						dialog.dismiss();
						break;
					}
					default: {
						dialog.dismiss();
						break;
					}
				}
			});
			customAlertDialog.setPositiveButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
			customAlertDialog.show();
		});
	}


	@Override
	protected void onResume() {
		super.onResume();
		// The preview is redrawn on every resume from the path stored in Account's static image
		// profile.
		updatePicture(false);
	}

	@Override
	protected void onDestroy() {
		// The database helper is closed and cleared here; handleSendText recreates it if it is
		// null.
		if (dh != null) {
			dh.close();
			dh = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every result reads the target file from the application object, replacing whatever this
		// field held when the request was started.
		mFile = IntegradorApplication.getInstance().getmFile();

		// 8881 is the camera capture started in abreCamera; the captured file is read back
		// resized, then sent on to compress and crop.
		if (8881 == requestCode && resultCode == RESULT_OK) {
			try {
				Bitmap mBitmap = BitmapHelper.getResizedBitmap(AccountNewActivity.this, mFile.getAbsolutePath());
				compressSetProfileCrop(mBitmap);
			}catch (Exception e){
				Log.e("", String.valueOf(e.getMessage()), e);
			}
		} else if(8882 == requestCode) {
			// This branch takes the bitmap from the result's "data" extra instead of a file.
			if(data != null && data.getExtras() != null){
				Bitmap mBitmap = data.getExtras().getParcelable("data");
				compressSetProfileCrop(mBitmap);
			}
		}else if(8883 == requestCode) {
			try {
				if(data != null && data.getData() != null) {
					final Uri selectedImage = data.getData();

					// Images from this photos provider authority are decoded from a content stream
					// in the background, with a progress dialog shown meanwhile. Other URIs are
					// resolved to a file path through the MediaStore DATA column.
					if (selectedImage.getAuthority() != null && selectedImage.getAuthority().startsWith("com.google.android.apps.photos.contentprovider")) {
						showProgressDialog(false);

						new AsyncTask<Void,Void,Void>(){
							@Override
							protected Void doInBackground(Void... voids) {
								InputStream is;
								try {
									is = getContentResolver().openInputStream(selectedImage);
									if (is != null) {
										try {
											final Bitmap mBitmap = BitmapFactory.decodeStream(is);
											compressSetProfileCrop(mBitmap);
										} finally {
											try {
												is.close();
											} catch (IOException ignored) {
											}
										}
									}
								} catch (FileNotFoundException e) {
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
						// Only the first row of the cursor is read, and the cursor is closed
						// before the bitmap is decoded.
						final String[] filePathColumn = {MediaStore.Images.Media.DATA};
						Cursor cursor = AccountNewActivity.this.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
						if (cursor != null) {
							final String filePath;
							try {
								cursor.moveToFirst();
								int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
								filePath = cursor.getString(columnIndex);
							} finally {
								cursor.close();
							}

							Bitmap mBitmap = BitmapHelper.getResizedBitmap(AccountNewActivity.this, filePath);
							compressSetProfileCrop(mBitmap);
						}
					}
				}
			}catch (Exception e){
				Log.e(TAG, String.valueOf(e.getMessage()), e);
			}
		}else if (RESULT_CAMERA_CROP == requestCode) {
			if(data != null && data.getExtras() != null){
				Bitmap mBitmap = data.getExtras().getParcelable("data");
				BitmapHelper.compress(mFile, mBitmap);
			}
		}
		Util.hideKeyboard(this);
		updatePicture(false);
	}

	private void cropCaptureImage(Uri mUri){
		startActivityForResult(getCropCaptureIntent(mUri), RESULT_CAMERA_CROP);
	}

	/**
	 * The bitmap is written to mFile before the crop starts, since the crop intent is built from
	 * that file's URI. The path is stored so the preview can load it even if the crop returns
	 * nothing.
	 */
	private void compressSetProfileCrop(Bitmap mBitmap){
		BitmapHelper.compress(mFile,mBitmap);
		Account.setImageProfile(String.valueOf(mFile));
		cropCaptureImage(Uri.fromFile(mFile));
	}

	/**
	 * The view is hidden while the drawable changes. It falls back to the default avatar when
	 * delete is true, no path is stored, or the stored file cannot be decoded. A delete also
	 * clears the stored path.
	 */
	private void updatePicture(boolean delete) {
		ivImage.setVisibility(View.GONE);
		if(delete || Strings.isNullOrWhite(Account.getImageProfile())){
			Account.clearImageProfile();
			ivImage.setImageResource(R.mipmap.ic_avatar);

		}else{
			Bitmap bitmap;
			bitmap = BitmapHelper.getResizedBitmap(this,Account.getImageProfile());
			if(bitmap != null) {
				ivImage.setImageBitmap(bitmap);
			}else{
				ivImage.setImageResource(R.mipmap.ic_avatar);
			}
		}

		ivImage.setVisibility(View.VISIBLE);
		ivImage.refreshDrawableState();
		ivImage.invalidate();
	}

	/**
	 * Builds a JSON array of every stored account with password, image and fingerprint ID set to
	 * null. It returns an empty string when there is no shared text or the query fails.
	 */
	private String handleSendText(Intent intent) {
		Gson gson = new Gson();
	    String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
	    String result = "";

	    List<br.com.elnoza.integrador.account.obj.Account> accounts;
	    if (sharedText != null) {
	    	if (dh == null) {
	    		dh = new DatabaseHelper(this);
	    	}
	    	try {
				accounts = new AccountDAO(dh.getConnectionSource()).queryForAll();

				// Sensitive data is not shared
				for (int i = 0; i < accounts.size(); i++) {
					accounts.get(i).setPassword(null);
					accounts.get(i).setImage(null);
					accounts.get(i).setFingerprintUniqueID(null);
				}
				result = gson.toJson(accounts);

			} catch (SQLException e) {
				e.printStackTrace();
			}
        }
	    return result;
	}

	/**
	 * The tapped view becomes the selection, then every owner button is restyled by comparing its
	 * tag with the selected view's tag.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			viewSelected = view;
			verifyView(buttonFirstOwner);
			verifyView(buttonFirstOwner);
			verifyView(buttonSecondOwner);
			verifyView(buttonThirdOwner);
		}
	};

	/**
	 * Tags are compared as integers. The matching button gets the selected background and full
	 * text color, and the others get the unselected background with a translucent text color.
	 */
	private void verifyView(Button button) {
		button.setBackgroundResource(Integer.parseInt(viewSelected.getTag().toString()) == Integer.parseInt(button.getTag().toString()) ? R.drawable.button_selected : R.drawable.button_unselected);
		button.setTextColor(Integer.parseInt(viewSelected.getTag().toString()) == Integer.parseInt(button.getTag().toString()) ? Color.parseColor("#666666") : Color.parseColor("#33666666"));
	}


	private void saveAccount() {
		br.com.elnoza.integrador.account.obj.Account account = new br.com.elnoza.integrador.account.obj.Account();
		account.setName(etAccountNewName.getText().toString());
		account.setAgency(etAccountNewAgency.getText().toString());
		account.setImage(Account.getImageProfile());
		// The masked number is split at the dash: "1234-5" stores account "1234" and digit "5".
		// isFormValidate only checks that a dash is present.
		String[] accountArray = etAccountNewNumber.getText().toString().split("-");
		account.setAccount(accountArray[0]);
		account.setAccountDigit(accountArray[1]);
		// Ownership is the integer tag of the selected owner button.
		account.setOwnership(Integer.parseInt(viewSelected.getTag().toString()));
		account.setLoginDigital(Account.LOGIN_DIGITAL_ENABLED);
		if (!hasAccount(account)) {
			try {
				new AccountDAO(this.dh.getConnectionSource()).create(account);
				Analytics.trackScreen("Sua_Conta", "Conta_Cadastrada_Sucesso");

				// The result code tells the caller whether this screen was opened with a
				// BARCODE_KEY extra: RESULT_CODE if so, otherwise RESULT_CODE_UPDATE_REGISTER.
				if (getIntent().getStringExtra("BARCODE_KEY") != null) {
					setResult(RESULT_CODE);
					finish();
				} else {
					setResult(RESULT_CODE_UPDATE_REGISTER);
					finish();
				}
			} catch (SQLException e) {
				CustomAlertDialog customAlertDialog = new CustomAlertDialog(this);
				customAlertDialog.setMessage("Erro ao cadastrar conta");
				customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				customAlertDialog.show();
			}

		} else {
			CustomAlertDialog customAlertDialog = new CustomAlertDialog(this);
			customAlertDialog.setMessage("Conta já cadastrada");
			customAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			customAlertDialog.show();
		}
	}

	/**
	 * A duplicate means agency, account and digit are equal ignoring case, and ownership is equal.
	 * The same number under another ownership is allowed. A failed query counts as no duplicate.
	 */
	private boolean hasAccount(Account account) {
		List<Account> accounts;
		try {
			accounts = new AccountDAO(this.dh.getConnectionSource()).queryForAll();
			if (accounts != null) {
				for (Account act : accounts) {
					if (act.getAgency().equalsIgnoreCase(account.getAgency())) {
						if (act.getAccount().equalsIgnoreCase(account.getAccount())) {
							if (act.getAccountDigit().equalsIgnoreCase(account.getAccountDigit())) {
								if (act.getOwnership() == account.getOwnership()) {
									return true;
								}
							}
						}
					}
				}
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Util.hideKeyboard(this);
		boolean retorno;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			retorno = true;
			break;
		default:
			retorno = super.onOptionsItemSelected(item);
			break;
		}
		return retorno;
	}

	/**
	 * Every field is checked, not just the first empty one, so all errors show at once. The number
	 * must also contain a dash, which the mask adds only once two or more digits are entered.
	 */
	private boolean isFormValidate() {
		boolean isFieldFilled = true;
		if (etAccountNewAgency.getText().toString().isEmpty()) {
			this.etAccountNewAgency.setError(getString(R.string.account_error_agency));
			isFieldFilled = false;
		}

		String accoutNumber = this.etAccountNewNumber.getText().toString();
		if (accoutNumber.isEmpty() || !accoutNumber.contains("-")) {
			this.etAccountNewNumber.setError(getString(R.string.account_error_number));
			isFieldFilled = false;
		}

		if (this.etAccountNewName.getText().toString().isEmpty()) {
			this.etAccountNewName.setError(getString(R.string.account_error_name));
			isFieldFilled = false;
		}
		return isFieldFilled;
	}

	/**
	 * Both camera and storage write permission are needed. If either is missing, both are
	 * requested with code 99, and onRequestPermissionsResult calls back here once both are
	 * granted.
	 */
	private void abreCamera() {
		if (this.hasPermission(Manifest.permission.CAMERA) && this.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			mFile = createFileImage();
			startActivityForResult(getImageCaptureIntent(mFile), 8881);
		} else {
			ActivityCompat.requestPermissions(AccountNewActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request 99 is handled, and the camera is reopened only when both requested
		// permissions come back granted.
		if (requestCode == 99) {
			if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				abreCamera();
			}
		}
	}
}
